/*
 * Account calls against the server at NEW_SERVER_IP: a version check, a login and a balance query.
 * Each posts form parameters through WebUtils.doPost and parses the JSON reply with a validating
 * reader. login uses the name and password it is given, while getBalance uses the stored
 * ConstantUtil credentials. Both return a ResultBaseDO holding either the module or the server's
 * "errorCodes", and map any exception to one connection-failure message; checkVersion returns a
 * bare Long or null.
 */
package com.drarevel.vos.service.impl;

import android.util.Log;

import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.constrains.Constrains;
import com.drarevel.vos.constrains.ResultBaseDO;
import com.drarevel.vos.domain.UserDo;
import com.drarevel.vos.json.ExceptionErrorListener;
import com.drarevel.vos.json.JSONReader;
import com.drarevel.vos.json.JSONValidatingReader;
import com.drarevel.vos.json.StringUtils;
import com.drarevel.vos.json.WebUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserServiceImpl {
	
	private static UserServiceImpl userServiceImpl = new UserServiceImpl();
	
	private UserServiceImpl(){
		
	}
	
	public static UserServiceImpl getInstance(){
		return userServiceImpl;
	}
	
	public Long checkVersion(){
		String results = null;
		Long version = null;
		try {
			// No form parameters are sent for the version request.
			results = WebUtils.doPost(Constrains.NEW_SERVER_IP+ "getVersion.action", null, 3000, 3000);
		} catch (Exception e) {
			// A failed first request is retried once with the same arguments; if the retry throws
			// IOException, the first exception is logged and results stays null.
			try {
				results = WebUtils.doPost(Constrains.NEW_SERVER_IP+ "getVersion.action", null, 3000, 3000);
			} catch (IOException e1) {
				Log.e("", "", e);
			}
		}
		// Parsing happens outside the try blocks, so a malformed reply or a missing success flag
		// throws to the caller.
		if(results != null){
			JSONReader jsonReader = new JSONValidatingReader(new ExceptionErrorListener());
			Map<String, Object> resultBaseDO = (Map<String, Object>) jsonReader.read(results);
			 ((Boolean) resultBaseDO.get("success")).booleanValue();
			 // module must be a Long; if it is missing, the method returns null.
			 version = (Long) resultBaseDO.get("module");
		}
		return version;
	}
	
	
	@SuppressWarnings("unchecked")
	public ResultBaseDO<UserDo> login(String name,String password){
		
		ResultBaseDO<UserDo> resultBaseDO = new ResultBaseDO<UserDo>();
		// Empty name or password is rejected before any network call.
		if(StringUtils.isEmpty(name) || StringUtils.isEmpty(password)){
			resultBaseDO.addError("请填写用户名和密码");
		}else{
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("account", name);
				param.put("password", password);
				
				String results = WebUtils.doPost(Constrains.NEW_SERVER_IP + "login.action", param, 3000, 3000);
				
				JSONReader jsonReader = new JSONValidatingReader(new ExceptionErrorListener());
				Map<String, ?> map = (Map<String, ?>) jsonReader.read(results);
				boolean success = (Boolean) map.get("success");
				if(!success){
					List<String> errorCodes=(List<String>) map.get("errorCodes");
					resultBaseDO.addErrors(errorCodes);
				}else{
					Map<String, Object> userMap = (Map<String, Object>) map.get("module");
					UserDo user = new UserDo();
					// The entered password is set first and then replaced by the server's
					// "password" field, which leaves null if the server omits it.
					user.setPassword(password);
					user.setAccount((String) userMap.get("account"));
					user.setName((String) userMap.get("name"));
					Object money = userMap.get("money");
					// money may come back as a BigDecimal or a Double depending on the reader; any
					// other type throws and becomes the connection-failure error.
					if(money instanceof BigDecimal){
						user.setMoney(((BigDecimal) money).doubleValue());
					}else{
						user.setMoney((Double) money);
					}
					user.setPassword((String) userMap.get("password"));
					// feeRateGroup_id must be a Long; it goes through text to an Integer, so 5L
					// becomes 5, while a value outside int range throws NumberFormatException.
					user.setFeeRateGroup_id(Integer.valueOf(((Long) userMap.get("feeRateGroup_id"))+""));
					resultBaseDO.setModule(user);
				}
			} catch (Exception e) {
				// Casting and parsing errors land here too, so every failure after validation
				// shows as a connection failure.
				resultBaseDO.addError("服务器连接失败！");
			}

		}
		return resultBaseDO;
	}
	/**
	 * Returns the module untyped as the balance, leaving its conversion to the caller; failures
	 * are logged and returned as a single error.
	 */
	@SuppressWarnings("unchecked")
	public ResultBaseDO<Object> getBalance(){
		ResultBaseDO<Object> resultBaseDO = new ResultBaseDO<Object>();
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("account", ConstantUtil.account);
			param.put("password", ConstantUtil.pass);
			
			String results = WebUtils.doPost(Constrains.NEW_SERVER_IP + "getBalance.action", param, 3000, 3000);
			
			JSONReader jsonReader = new JSONValidatingReader(new ExceptionErrorListener());
			Map<String, ?> map = (Map<String, ?>) jsonReader.read(results);
			boolean success = (Boolean) map.get("success");
			if(!success){
				List<String> errorCodes=(List<String>) map.get("errorCodes");
				resultBaseDO.addErrors(errorCodes);
			}else{
				resultBaseDO.setModule(map.get("module"));
			}
		} catch (Exception e) {
			resultBaseDO.addError("服务器连接失败！");
			Log.e("e","服务器连接失败",e);
		}
		return resultBaseDO;
	}
	
	
	
	
}
