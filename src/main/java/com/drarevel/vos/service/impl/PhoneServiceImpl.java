/*
 * Reads and updates one phone entry on the server behind Constrains.SERVER_IP by posting the fixed
 * login from Constrains to two JSP endpoints. Both replies are pipe-delimited text: a first field
 * of "0" means success, otherwise the second field is taken as the error message.
 * updateForwardNumber sends only the forwarding fields that are set, and queryPhone splits the
 * payload on "&" and ";" and reads fixed positions into a PhoneDo. Results come back in a
 * ResultBaseDO, and a null reply becomes the connection-failure error.
 */
package com.drarevel.vos.service.impl;

import com.drarevel.vos.constrains.Constrains;
import com.drarevel.vos.constrains.ResultBaseDO;
import com.drarevel.vos.domain.PhoneDo;
import com.drarevel.vos.json.WebUtils;

import java.util.HashMap;
import java.util.Map;

public class PhoneServiceImpl {
	
	private static PhoneServiceImpl phoneServiceImpl = new PhoneServiceImpl();
	
	private PhoneServiceImpl() {
		
	}
	
	public static PhoneServiceImpl getInstance(){
		return phoneServiceImpl;
	}
	
	public ResultBaseDO<Object> updateForwardNumber(PhoneDo phoneDo){
		try {
			String urlStr = Constrains.SERVER_IP + "/thirdparty/setphone.jsp";
			Map<String, String> params = new HashMap<String, String>();
			params.put("loginName", Constrains.SERVER_ACCOUNT);
			params.put("loginPassword", Constrains.SERVER_PASSWORD);
			// The operation type is sent as its decimal text.
			params.put("operationType", Constrains.OPERATIONTYPE_UPDATE+"");//修改操作
			params.put("e164", phoneDo.getE164());
			// Null forwarding fields are left out of the request entirely rather than sent empty.
			if(phoneDo.getEnableCfu() != null){
				params.put("enableCfu", phoneDo.getEnableCfu()+"");
			}
			if(phoneDo.getCallForwardingUnConditional() != null){
				// The forwarding number is sent with the fixed text "0:5:" in front of it.
				params.put("callforwardingUnconditional", "0:5:"  + phoneDo.getCallForwardingUnConditional());
			}
			String results = WebUtils.doPost(urlStr, params, 3000, 3000);
			ResultBaseDO<Object> resultBaseDO = new ResultBaseDO<Object>();
			if(results == null){
				resultBaseDO.addError("服务器连接失败");
				return resultBaseDO;
			}else{
				// The pipe is escaped because split takes a regular expression; "0|ok" gives ["0",
				// "ok"].
				String[] result = results.split("\\|");
				if(!result[0].trim().equals("0")){
					resultBaseDO.addError(result[1]);
					return resultBaseDO;
				}else if(result[0].trim().equals("0")){
					return resultBaseDO;
				}
			}
		} catch (Exception e) {
			
		}
		// Any exception is swallowed and ends here, so callers must handle null as well as a
		// result with errors.
		return null;
	}
	
	public ResultBaseDO<Object> queryPhone(String e164){
		ResultBaseDO<Object> resultBaseDO = new ResultBaseDO<Object>();
		try{
			String urlStr = Constrains.SERVER_IP + "/thirdparty/getphone.jsp";
			Map<String, String> params = new HashMap<String, String>();
			params.put("loginName", Constrains.SERVER_ACCOUNT);
			params.put("loginPassword", Constrains.SERVER_PASSWORD);
			params.put("e164", e164);
			String results = WebUtils.doPost(urlStr, params, 3000, 3000);
			if(results == null){
				resultBaseDO.addError("服务器连接失败");
			}else{
				String[] result = results.split("\\|");
				// Here the status is compared without trimming, unlike in updateForwardNumber.
				if(!result[0].equals("0")){
					resultBaseDO.addError(result[1]);
				}else if(result[0].equals("0")){
					// Only the first "&"-separated record is read; any further records are
					// ignored.
					String[] content = result[1].split("&");
					System.out.println(result[1]);
					if(content != null && content.length != 0){
						// Fields are read by position: 0 is the e164, 1 the password, 11 the
						// forwarding flag as an int and 12 the forwarding number. A record with
						// fewer than 13 fields throws and ends in the catch below.
						String[] str = content[0].split(";");
						PhoneDo phoneDo = new PhoneDo();
						phoneDo.setE164(str[0]);
						phoneDo.setPassword(str[1]);
						phoneDo.setEnableCfu(Integer.parseInt(str[11]));
						phoneDo.setCallForwardingUnConditional(str[12]);
						
						resultBaseDO.setModule(phoneDo);
					}else{
						resultBaseDO.addError("数据有误！");
					}
				}else{
					resultBaseDO = null;
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
			// Parsing failures are reported with the same connection-failure message as network
			// errors.
			resultBaseDO.addError("服务器连接失败");
		}
		return resultBaseDO;
	}
}
