/*
 * Builds a dialog with two text views filled from app strings and an alert-style layout. Tapping
 * the second view opens the user protocol screen. The layout, view IDs and strings are all looked
 * up by resource name strings. All setup runs from the constructor, so the dialog is ready once
 * created.
 */
package cn.com.privador.android.payment.common.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.privador.android.payment.activity.AppUserProtocolActivity;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.util.ResourceUtil;

public class UserProtocolDialog extends BaseDialog
{
	private TextView alertVeiw;

	private TextView readVeiw;

	private Context context;

	public UserProtocolDialog(Context context) 
	{
		super(context);
		// Must be stored before setLayout runs, because setLayout and the click listener read it
		// to load strings and start the activity.
		this.context = context;
		setLayout();
	}

	private void setLayout()
	{	
		LayoutInflater inflater = getInfater();
		View mainLayout = inflater.inflate(ResourceUtil.getLayoutId("R.layout.app_protocoldialog_layout"), null);
		alertVeiw = (TextView)mainLayout.findViewById(ResourceUtil.getId("R.id.alert_text"));
		readVeiw = (TextView)mainLayout.findViewById(ResourceUtil.getId("R.id.read_text"));
		alertVeiw.setText(AppUtils.getAppStringById(context, "R.string.app_userprotocolalert_astring"));
		readVeiw.setText(AppUtils.getAppStringById(context, "R.string.app_userprotocolread_astring"));
		readVeiw.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{			
				// Starts the protocol screen from the context given to the constructor, not from
				// the clicked view.
				context.startActivity(new Intent(context, AppUserProtocolActivity.class));
			}
		});
		super.addContentView(mainLayout, null);
	}
}
