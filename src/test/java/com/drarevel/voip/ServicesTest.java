/*
 * Calls the server client singletons directly, with no activity, for the version check, login and
 * balance, the rate group, call records, call forwarding, connection failures and the area code
 * dump tool. Each test starts from a reset and sets the shared account and password fields instead
 * of logging in, so the calls that take no account argument have one set. Results come back as
 * ResultBaseDO wrappers or plain lists, and the serverDown test shows which calls return null and
 * which return a failed result.
 */
package com.drarevel.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.constrains.ResultBaseDO;
import com.drarevel.vos.domain.CallRecordDo;
import com.drarevel.vos.domain.FeeRateDo;
import com.drarevel.vos.domain.PhoneDo;
import com.drarevel.vos.domain.UserDo;
import com.drarevel.vos.json.TaobaoConfigService;
import com.drarevel.vos.service.impl.CallRecordServiceImpl;
import com.drarevel.vos.service.impl.FeeRateServiceImpl;
import com.drarevel.vos.service.impl.PhoneServiceImpl;
import com.drarevel.vos.service.impl.UserServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.List;

/** The server client classes against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * One shared client instance for the version, login and balance calls.
	 */
	private final UserServiceImpl users = UserServiceImpl.getInstance();
	/**
	 * Parses the yyyy-MM-dd ends of the record query ranges.
	 */
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		ConstantUtil.account = "1001";
		ConstantUtil.pass = "1234";
	}

	@Test
	public void versionLoginAndBalance() {
		assertEquals(Long.valueOf(5), users.checkVersion());
		ResultBaseDO<UserDo> good = users.login("1001", "1234");
		assertTrue(good.isSuccess());
		// A good login carries the balance 25.5 and the rate group 2240.
		assertEquals(25.5, good.getModule().getMoney(), 0);
		assertEquals(2240, good.getModule().getFeeRateGroup_id());
		ResultBaseDO<UserDo> wrong = users.login("1001", "nope");
		assertFalse(wrong.isSuccess());
		assertFalse(wrong.getErrorStr().isEmpty());
		// A blank password fails as well.
		assertFalse(users.login("1001", " ").isSuccess());
		// The balance comes back as a string module.
		assertEquals("25.5", users.getBalance().getModule());
	}

	@Test
	public void ratesOfTheAccountsGroup() {
		List<FeeRateDo> rates = FeeRateServiceImpl.getInstance().queryFeeRateByGroupId();
		// The group holds 27 rates, and the first is KOREA with code 993382 and fee 0.05.
		assertEquals(27, rates.size());
		FeeRateDo korea = rates.get(0);
		assertEquals("993382", korea.getAreacode());
		assertEquals("KOREA", korea.getLocation());
		assertEquals(0.05, korea.getFee(), 0);
	}

	@Test
	public void recordsInTheRangeOnlyWithoutTheModePrefix() throws Exception {
		CallRecordServiceImpl records = CallRecordServiceImpl.getInstance();
		List<CallRecordDo> in = records.queryCallRecordByDate(day.parse("2026-11-12"), day.parse("2026-11-20"));
		assertEquals(3, in.size());
		// Three records fall in the range; the first has callee 81312345678 and hold time 60.
		assertEquals("81312345678", in.get(0).getCalleee164());
		assertEquals(60, in.get(0).getHoldtime());
		assertEquals(0, records.queryCallRecordByDate(day.parse("2026-10-01"), day.parse("2026-10-15")).size());
		// editNumber turns a blank number into an empty string and leaves 9944123 unchanged.
		assertEquals("", records.editNumber(" "));
		assertEquals("9944123", records.editNumber("9944123"));
	}

	@Test
	public void forwardingIsSetThenReadBack() {
		PhoneDo phone = new PhoneDo();
		phone.setE164("1002");
		phone.setEnableCfu(1);
		phone.setCallForwardingUnConditional("777888");
		// Forwarding set for 1002 is read back with 0:5: in front of the number that was set.
		assertTrue(PhoneServiceImpl.getInstance().updateForwardNumber(phone).isSuccess());
		PhoneDo read = (PhoneDo) PhoneServiceImpl.getInstance().queryPhone("1002").getModule();
		assertEquals(Integer.valueOf(1), read.getEnableCfu());
		assertEquals("0:5:777888", read.getCallForwardingUnConditional());
		// A number with no phone record fails.
		assertFalse(PhoneServiceImpl.getInstance().queryPhone("5555").isSuccess());
	}

	@Test
	public void serverDown() throws Exception {
		// With the server down, checkVersion, the rates and the records give null, while login,
		// balance and phone queries give failed results; login's message ends with a full-width
		// exclamation mark and the phone query's has none.
		TestSupport.serverDown();
		assertNull(users.checkVersion());
		assertEquals("服务器连接失败！", users.login("1001", "1234").getErrorStr());
		assertFalse(users.getBalance().isSuccess());
		assertEquals("服务器连接失败", PhoneServiceImpl.getInstance().queryPhone("1001").getErrorStr());
		assertNull(FeeRateServiceImpl.getInstance().queryFeeRateByGroupId());
		assertNull(CallRecordServiceImpl.getInstance().queryCallRecordByDate(day.parse("2026-11-12"), day.parse("2026-11-20")));
	}

	@Test
	public void areaCodeDumpPrintsTheListAndItsFirstEntry() {
		// Standard output is captured so the tool's printing can be checked, and restored in
		// finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TaobaoConfigService.main(new String[] {
					com.drarevel.vos.constrains.Constrains.SERVER_IP + "/vos_service/queryAllAreaCode.action" });
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\n");
		// The first printed line is the JSON array and the second is its first entry printed as a
		// map.
		assertTrue(lines[0].startsWith("[{\"areacode\":\"82\",\"name\":\"KOREA\"}"));
		assertEquals("{areacode=82, name=KOREA}", lines[1]);
	}
}
