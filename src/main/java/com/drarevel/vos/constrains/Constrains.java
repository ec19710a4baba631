/*
 * Static server address and credential strings, and three operation type codes 0, 1 and 2; no
 * field is final, so any code can reassign them.
 */
package com.drarevel.vos.constrains;

public class Constrains {
	public static String SERVER_IP = "https://voip.example";
	public static String NEW_SERVER_IP = "https://voip.example/vos_server/";
	public static String SERVER_ACCOUNT = "SERVER_ACCOUNT_PLACEHOLDER";
	public static String SERVER_PASSWORD = "SERVER_PASSWORD_PLACEHOLDER";


	public static int OPERATIONTYPE_INSERT = 0;
	public static int OPERATIONTYPE_UPDATE = 1;
	public static int OPERATIONTYPE_DELETE = 2;
}
