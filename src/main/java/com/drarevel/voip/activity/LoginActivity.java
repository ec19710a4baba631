/*
 * Login screen that prefills the account and password from default preferences and lets the user
 * pick a saved account from a stored comma-separated list. Login runs LoginTask, which records the
 * network type, compares the server version and stores the credentials in ConstantUtil. It then
 * registers through RegisterUtil and on success opens MainDialActivity. The activity is its own
 * TextWatcher, enabling register_btn only while both fields are non-empty.
 */
package com.drarevel.voip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.drarevel.voip.R;
import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.voip.util.RegisterUtil;
import com.drarevel.vos.constrains.ResultBaseDO;
import com.drarevel.vos.service.impl.UserServiceImpl;

public class LoginActivity extends Activity implements TextWatcher{
	
	private EditText userAccount;
	private EditText userPass;
	private ImageButton accountPicker;
	/**
	 * Default preferences supply "accounts", "account" and "pass"; a picked account's password
	 * comes from a separate per-account file instead.
	 */
	SharedPreferences sharedPref;
	private Button register_btn;
	ListView accountList;

	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
        mContext = this;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		userAccount = (EditText) findViewById(R.id.userAccount);
		userPass = (EditText) findViewById(R.id.userPass);
		accountList = (ListView) findViewById(R.id.accountList);
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The password lives in a preferences file named "user" plus the account: picking
				// "1001" reads file "user1001".
				String account = parent.getAdapter().getItem(position).toString();
				userAccount.setText(account);
				String pass = mContext.getSharedPreferences("user"+account, MODE_PRIVATE).getString("pass",null);
				userPass.setText(pass);
				accountList.setVisibility(View.GONE);
			}
		});
		accountPicker = (ImageButton) findViewById(R.id.accountpicker);
		accountPicker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A second tap on the picker hides the list instead of rebuilding it.
				if(accountList.getVisibility() == ListView.VISIBLE){
					accountList.setVisibility(ListView.GONE);
				}else{
					String accounts = sharedPref.getString("accounts", null);
					// The list is shown only for a non-empty stored string. "a,b" gives two rows,
					// "a,,b" gives an empty middle row, and trailing commas add no rows.
					if(accounts != null && !accounts.equals("")){
						String[] accountArray = accounts.split(",");
         	   		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginActivity.this, R.layout.simple_list_item, accountArray);
             	   		accountList.setVisibility(ListView.VISIBLE);
             	   		accountList.setAdapter(adapter);   		    
					}
				}
			}
		});
		// Both fields share this watcher, and onTextChanged checks both fields, not just the one
		// that changed.
		userAccount.addTextChangedListener(this);
		userPass.addTextChangedListener(this);
		register_btn = (Button) findViewById(R.id.register_btn);
		// Restored values are set after the watcher is attached and register_btn is found, so
		// these setText calls run onTextChanged and the button state matches the restored text.
		// Moving this above the lookup would make onTextChanged dereference a null button.
		String account = sharedPref.getString("account", null);
		String pass = sharedPref.getString("pass", null);
		if(account != null){
			userAccount.setText(account);
		}
		if(pass != null){
			userPass.setText(pass);
		}
	}
	
	public void login(View v){
    	// A new task is created per click, since an AsyncTask instance can be executed only once.
    	new LoginTask(this).execute();
	}
	
    public void quit(View v){
        finish();
        // finish alone would leave the process running; System.exit ends it.
        System.exit(0);
    }
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(userAccount.getText().length() > 0 && userPass.getText().length() > 0){
			register_btn.setEnabled(true);				
		}else{
			register_btn.setEnabled(false);			
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	

    // 登录话机
    public class LoginTask extends AsyncTask<String, Object, ResultBaseDO<Object>>{
        ProgressDialog dialog;
        Context mContext;
        /**
         * The context serves the connectivity lookup, the progress dialog and the start of
         * MainDialActivity.
         */
        public LoginTask(Context context){
        	this.mContext = context;
        }
		@Override
		protected ResultBaseDO<Object> doInBackground(String... arg0) {
			ResultBaseDO<Object> resultBaseDO = new ResultBaseDO<Object>();
	        //获取当前网络状态
	        ConnectivityManager cm = (ConnectivityManager) mContext
	        .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        // With no active network, networkType becomes -1, no error is added and registration
	        // is skipped.
	        if(networkInfo == null){
	        	ConstantUtil.networkType = -1;
	        }else{
	            ConstantUtil.networkType = networkInfo.getType();
		        UserServiceImpl userServiceImpl = UserServiceImpl.getInstance();
		        // A null version adds no error and skips registration. Any value other than 5 adds
		        // the version error, and only 5 reaches the registration branch.
		        Long version = userServiceImpl.checkVersion();
		        if(version == null){
		        }else if(version.longValue() != 5L){
		            resultBaseDO.addError(getString(R.string.verion_error));
		        }else{
		            String account = userAccount.getText().toString();
		            String pass = userPass.getText().toString();
		            // These static credentials are what MainDialActivity later passes to SipJni
		            // when it re-registers.
		            ConstantUtil.account = account;
		            ConstantUtil.pass = pass;
		            RegisterUtil.register(mContext,account, pass);
		        }	        	
	        }
			return resultBaseDO;
		}
    	
        @Override
        protected void onPreExecute(){
            dialog = new ProgressDialog(mContext);
            dialog.setTitle(R.string.logining);
            dialog.setMessage(getResources().getString(R.string.logining_for_you));
            dialog.show();
        }
        @Override
        protected void onPostExecute(ResultBaseDO<Object> resultBaseDO){
            // The dialog is dismissed before either outcome. On success the login screen finishes,
            // so back from the dial screen does not return here.
            dialog.dismiss();
            if (!resultBaseDO.isSuccess()) {
            	Toast.makeText(mContext,resultBaseDO.getErrorStr(),Toast.LENGTH_SHORT).show();
            }else{
            	Intent intent = new Intent(mContext,MainDialActivity.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	mContext.startActivity(intent);
            	finish();
            }
     
        }
    }
}
