/*
 * Downloads the fee rates for the stored account and maps each entry of the reply's "module" list
 * to a FeeRateDo holding area code, location and fee. The request carries only account and
 * password from ConstantUtil; the method takes no group id of its own. It returns the list when
 * the reply's success flag is true, and null when the flag is false or any step throws, after
 * printing the stack trace.
 */
package com.drarevel.vos.service.impl;

import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.constrains.Constrains;
import com.drarevel.vos.domain.FeeRateDo;
import com.drarevel.vos.json.ExceptionErrorListener;
import com.drarevel.vos.json.JSONReader;
import com.drarevel.vos.json.JSONValidatingReader;
import com.drarevel.vos.json.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeeRateServiceImpl {
	
	private static FeeRateServiceImpl feeRateServiceImpl=new FeeRateServiceImpl();

	private FeeRateServiceImpl(){}
	
	public static FeeRateServiceImpl getInstance(){
		return feeRateServiceImpl;
	}
	
	public List<FeeRateDo> queryFeeRateByGroupId(){
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("account", ConstantUtil.account);
			param.put("password", ConstantUtil.pass);
			// The second numeric argument is 30000 here, ten times the 3000 used by the other
			// requests in these services.
			String results = WebUtils.doPost(Constrains.NEW_SERVER_IP+ "queryFeeRateByGroupId", param, 3000, 30000);
			JSONReader jsonReader = new JSONValidatingReader(new ExceptionErrorListener());
			Map<String, Object> resultBaseDO = (Map<String, Object>) jsonReader.read(results);
			if ((Boolean) resultBaseDO.get("success")) {
				List<FeeRateDo> result=new ArrayList<FeeRateDo>();
				List<Map<String, Object>> list = (List<Map<String, Object>>) resultBaseDO
						.get("module");
				for (Map<String, Object> map : list) {
					FeeRateDo feeRateDo=new FeeRateDo();
					feeRateDo.setAreacode((String)map.get("areacode"));
					feeRateDo.setLocation((String)map.get("location"));
					// The fee is unboxed from a Double, so a missing fee or any other numeric type
					// throws and the method returns null for the whole list.
					double fee=(Double) map.get("fee");
					feeRateDo.setFee(fee);
					result.add(feeRateDo);
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
