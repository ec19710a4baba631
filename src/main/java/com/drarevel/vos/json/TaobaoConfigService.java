/*
 * Command-line probe that posts to a URL, prints the raw reply, parses it with a validating JSON
 * reader and prints the first list element as a map.
 */
package com.drarevel.vos.json;

import java.util.List;
import java.util.Map;

public class TaobaoConfigService {
	public static final String PROJECT_URL =  "http://192.168.1.100/vos_service/queryAllAreaCode.action";


    public static void main( String args[] ) {
    	try {
			// A first argument gives the URL to post to, in place of PROJECT_URL.
    		String url = args.length > 0 ? args[0] : PROJECT_URL;
    		String responseJson = WebUtils.doPost(url,null, 3000, 3000);
			System.out.println(responseJson);
			JSONReader reader = new JSONValidatingReader( new ExceptionErrorListener() );
			// The reply must be a JSON array whose first item is an object; otherwise a cast or
			// index exception lands in the catch below.
			List list = (List<Object>) reader.read( responseJson );
			Map<String, String> map = (Map<String, String>) list.get(0);
			System.out.println(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }


}
