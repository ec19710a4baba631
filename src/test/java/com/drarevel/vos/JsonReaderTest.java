package com.drarevel.vos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarevel.vos.json.ExceptionErrorListener;
import com.drarevel.vos.json.JSONReader;
import com.drarevel.vos.json.JSONValidatingReader;
import com.drarevel.vos.json.StdoutStreamErrorListener;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JsonReaderTest {

	@Test
	public void readsEachTypeNested() {
		Map<?, ?> map = (Map<?, ?>) new JSONReader().read(
				" {\"success\": true, \"module\": {\"id\": 2240, \"fee\": 0.05, \"big\": -1.5e3,"
				+ " \"none\": null, \"list\": [false, \"x\", []]}}\n");
		assertEquals(Boolean.TRUE, map.get("success"));
		Map<?, ?> module = (Map<?, ?>) map.get("module");
		assertEquals(Long.valueOf(2240), module.get("id"));
		assertEquals(Double.valueOf(0.05), module.get("fee"));
		assertEquals(Double.valueOf(-1500), module.get("big"));
		assertTrue(module.containsKey("none"));
		assertNull(module.get("none"));
		assertEquals(Arrays.asList(false, "x", Arrays.asList()), module.get("list"));
	}

	@Test
	public void readsEscapes() {
		assertEquals("a\"b\\c/d\be\ff\ng\rh\ti\u00e9\u4e2d",
				new JSONReader().read("\"a\\\"b\\\\c\\/d\\be\\ff\\ng\\rh\\ti\\u00e9中\""));
	}

	@Test
	public void validatingReaderReportsTheFaultAndItsRow() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			assertNull(new JSONValidatingReader(new StdoutStreamErrorListener()).read("{\"a\": 1,\n \"b\": tru}"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith("row 2: a value was expected"));
	}

	@Test
	public void exceptionListenerThrowsOnEachKindOfFault() {
		for (String bad : new String[] { "", "[1,]", "{\"a\" 1}", "{a:1}", "[1] 2", "\"open",
				"\"bad \\x escape\"", "\"\\u12\"", "99999999999999999999", "-", "1.", "[1 2]" }) {
			try {
				new JSONValidatingReader(new ExceptionErrorListener()).read(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().startsWith("row 1: "));
			}
		}
	}

	@Test
	public void validTextReadsThroughTheValidatingReader() {
		List<?> list = (List<?>) new JSONValidatingReader(new ExceptionErrorListener()).read("[{\"areacode\":\"82\"}]");
		assertEquals("82", ((Map<?, ?>) list.get(0)).get("areacode"));
	}
}
