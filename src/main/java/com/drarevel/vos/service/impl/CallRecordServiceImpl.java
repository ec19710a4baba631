/*
 * Fetches the current account's call records for a date range from the server and turns the JSON
 * reply into CallRecordDo objects. queryCallRecordByDate posts the stored account and password
 * with both dates as yyyy-MM-dd text, parses the reply with a validating JSON reader, and maps
 * each entry of the "module" list, passing the callee number through editNumber. It returns null
 * when the reply's success flag is false or when any step throws.
 */
package com.drarevel.vos.service.impl;

import android.util.Log;

import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.constrains.Constrains;
import com.drarevel.vos.domain.CallRecordDo;
import com.drarevel.vos.json.ExceptionErrorListener;
import com.drarevel.vos.json.JSONValidatingReader;
import com.drarevel.vos.json.WebUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallRecordServiceImpl {
	
	/**
	 * Eager singleton built at class load; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static CallRecordServiceImpl callRecordServiceImpl = new CallRecordServiceImpl();
	
	private CallRecordServiceImpl(){}
	
	public static CallRecordServiceImpl getInstance(){
		return callRecordServiceImpl;
	}
	
	public List<CallRecordDo> queryCallRecordByDate(Date beginDate,Date endDate){
		try {
			String urlStr = Constrains.NEW_SERVER_IP+ "queryCallRecordByDate";
			Map<String, String> params = new HashMap<String, String>();
			params.put("account", ConstantUtil.account);
			params.put("password", ConstantUtil.pass);
			// Only the day part is sent, so the time of day in beginDate and endDate is dropped.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			
			String begin = sdf.format(beginDate);
			String end = sdf.format(endDate);
			
			params.put("beginDate",begin);
			params.put("endDate", end);
			String results = WebUtils.doPost(urlStr, params, 3000, 6000);
			JSONValidatingReader jsonValidatingReader = new JSONValidatingReader(new ExceptionErrorListener());
			Map<String, Object> resultBaseDO = (Map<String, Object>) jsonValidatingReader.read(results);
			
			// Unboxing a missing success flag throws a NullPointerException, which the catch below
			// turns into a null result.
			if ((Boolean) resultBaseDO.get("success")) {
				List<CallRecordDo> result=new ArrayList<CallRecordDo>();
				List<Map<String, Object>> list = (List<Map<String, Object>>) resultBaseDO
						.get("module");
				for (Map<String, Object> map : list) {
					CallRecordDo callRecordDo=new CallRecordDo();
					// id and holdtime go through their text form before parseInt, so any
					// integer-typed value works, but text with a decimal point such as "12.0"
					// throws.
					callRecordDo.setId(Integer.parseInt(map.get("id")+""));
					callRecordDo.setCallere164((String) map.get("callere164"));
					callRecordDo.setCalleee164(editNumber((String) map.get("calleee164")));
					// fee must arrive as a Double and both times as Long; any other type throws
					// ClassCastException and the whole list is lost.
					callRecordDo.setFee((Double) map.get("fee"));
					callRecordDo.setStarttime((Long) map.get("starttime"));
					callRecordDo.setStoptime((Long) map.get("stoptime"));
					callRecordDo.setHoldtime(Integer.parseInt(map.get("holdtime")+""));
					result.add(callRecordDo);
				}
			return result;
				
				
			}
		} catch (Exception e) {
			// Falls through to return null, so callers cannot tell a failed request from a reply
			// without success.
			Log.e("", "", e);
		}
		return null;
	}
	
	/**
	 * 去掉号码开头的9911、9922、9933前缀，空号码返回空串
	 */
	public String editNumber(String number){
		if(number != null && !number.trim().equals("")){
			// The number must be longer than four characters, so "9911" alone is kept; "99221234"
			// becomes "1234". It is not trimmed first, so " 99111234" is left unchanged.
			if(number.length() > 4){
				String start = number.substring(0, 4);
				if(start.equals("9911") || start.equals("9922") || start.equals("9933")){
					number = number.substring(4, number.length());
				}
			}
		}else{
			number = "";
		}
		return number;
	}
}
