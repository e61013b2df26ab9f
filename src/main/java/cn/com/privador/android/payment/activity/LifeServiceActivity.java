/*
 * Shows the life-service businesses as a grid and opens the one the user taps. onCreate calls
 * initView, which binds the GridView and calls SDPMethod. SDPMethod configures an SDPApi with a
 * Handler and starts it. The Handler reacts to the codes it sends: it shows a dialog, fills the
 * grid through GridViewAdapter, or reports that there is no data. onItemClick builds an explicit
 * Intent from the tapped BusinessItem plus the user fields in PayCommonInfo. It then either
 * launches that Intent, asks about a newer version first, or downloads the APK when the target
 * package is not installed.
 */
package cn.com.privador.android.payment.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.update.SoftwareUtils;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.common.view.WebImageView;

import com.cylalix.qd.upay.business.BusinessItem;
import com.cylalix.qd.upay.business.CategoryItem;
import com.cylalix.privador.sdpapi.SDPApi;
import com.cylalix.privador.sdpapi.SdpBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：生活缴费 
 * 作用描述：充值缴费页面
 */
public class LifeServiceActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * Tag for the adapter's error log.
	 */
	private static final String TAG = "LifeServiceActivity";

	private GridView mGridView ;
	/**
	 * Assigned in SDPMethod; the Handler reads it back when business data is ready.
	 */
	private SDPApi mSDPApi ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		setContentView(ResourceUtil.getLayoutId("R.layout.activity_lifeservice_app"));
		TitleBarManager.create(this).setLeftButton()
				.setTitle(ResourceUtil.getStringById(this, "R.string.life_service")).show();

		mGridView = (GridView) findViewById(ResourceUtil.getId("R.id.gridview"));
		// Taps are handled by this activity's onItemClick.
		mGridView.setOnItemClickListener(this);
		
		// Must run after mGridView is bound, because the Handler sets the adapter on it.
		SDPMethod();
	}

	private void SDPMethod(){

		// The no-arg Handler is created during onCreate, so it is tied to the main looper and
		// handleMessage may update views directly.
		Handler handle = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				switch (what) {
				// Code 2001 only opens the waiting dialog; the later codes close it.
				case 2001:
					showDialog();
					break;
				// Flattens every category into one list in category order, for example categories
				// with 3 and 2 businesses give 5 grid cells; any exception still dismisses the
				// dialog but leaves the grid without an adapter.
				case 2004:
					// 汇总所有分类下的业务
					try {
						List<BusinessItem> items = new ArrayList<BusinessItem>();
						List<CategoryItem> list = mSDPApi.getBusinesses();

						int size = list.size();
						for(int i = 0;i < size;i++){
							CategoryItem info = list.get(i);

							List<BusinessItem> listTemp = info.getBusinessList();
							items.addAll(listTemp);
						}

						GridViewAdapter adapter = new GridViewAdapter(LifeServiceActivity.this, items); 
						mGridView.setAdapter(adapter);
						dismissDialog();
					} catch (Exception e) {
						dismissDialog();
					}
					break;
				// Both codes are handled the same way: a "no data" toast, then the dialog is
				// closed.
				case 3001:
				case 3002:
					showToast("暂无数据");
					dismissDialog();
					break;
				}
			}
		};
		try {
			// Not offline, cached on the SD card, and the same base URL serves both the business
			// data and the version check.
			SdpBuilder build = new SdpBuilder().setBusinessName("upaydata").setIconCacheName("qdcache")
					.setIsOffline(false) .setIsSdcardCache(true).setSP(AppConfig.APP_SP)
					.setCity(AppConfig.cityCode).setMerchantID(AppConfig.merchantId).
					setBusinessBaseUrl(AppConfig.sdpDataUrl).setCheckVerBaseUrl(AppConfig.sdpDataUrl);
			// The Handler is passed in so SDPApi reports progress as messages; if construction or
			// startProcess throws, the exception is dropped and no message ever fills the grid.
			mSDPApi = new SDPApi(this, build, handle);
			mSDPApi.startProcess();
		} catch (Exception e) {
		}



	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// The adapter is always a GridViewAdapter, so every item is a BusinessItem.
		BusinessItem businessesInfo=(BusinessItem) parent.getAdapter().getItem(position);

		String packageName=businessesInfo.getPackageName();
		String className=businessesInfo.getClassName();
		final Intent intent=new Intent();
		// A relative class name is expanded with the business's own package before any remapping,
		// for example package "a.b" and ".Main" give "a.b.Main".
		if(className.startsWith(".")){
			className=packageName+className;
		}

		String appPackegeName=getPackageName();
		// Packages under this app's prefix are redirected to the running app's package, so the
		// Intent targets this installed app even when its package name differs.
		if(!TextUtils.isEmpty(packageName)&&packageName.startsWith("cn.com.privador.android.payment")){
			packageName=appPackegeName;
		}

		intent.setClassName(packageName, className);

		// The id and user fields go under both lower-case and upper-case keys, so the target can
		// read either spelling.
		intent.putExtra("appId", businessesInfo.getBusinessId());
		intent.putExtra("APP_ID", businessesInfo.getBusinessId());
		intent.putExtra("phone", PayCommonInfo.userPhone);
		intent.putExtra("PHONE", PayCommonInfo.userPhone);
		intent.putExtra("userid", PayCommonInfo.userId);
		intent.putExtra("USER_ID",PayCommonInfo.userId);
		// Passes this app's package together with the class names of its payment-confirmation and
		// card-reading screens.
		intent.putExtra("PKGNAME", appPackegeName);
		intent.putExtra("PAYNAME", "com.cylalix.qd.huifukuan.pay.PayConfirmActivity");
		intent.putExtra("THEME_SELECT", "_blue");
		intent.putExtra("paymethod",businessesInfo.getPaymethod() );//支持哪种支付方式

		intent.putExtra("SWIPCARDNAME", "com.cylalix.qd.huifukuan.pay.BankcardReadActivity");//刷卡界面

		// Checks the possibly remapped package; when it is missing, the else branch downloads the
		// APK instead of launching.
		if(SoftwareUtils.isApplicationInstalled(LifeServiceActivity.this, packageName)){
			// Balance inquiry launches only when AppUtils.isDeviceReady is true; otherwise the tap
			// does nothing here.
			if("余额查询".equals(businessesInfo.getName())){
				if(AppUtils.isDeviceReady(LifeServiceActivity.this)){
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						showToast("该功能正在开发中");
					}
				}
			}else if("机票预订".equals(businessesInfo.getName())){
				// For flight booking, a version that is not numeric throws NumberFormatException
				// into the outer catch, and nothing is launched.
				try {
					int localVersion=Integer.valueOf(businessesInfo.getVersion());

					// When a newer version is reported, the user chooses: confirm downloads the
					// APK, and any other button launches the installed one.
					if(SoftwareUtils.hasNewVersion(LifeServiceActivity.this, packageName, localVersion)){
						if(!SoftwareUtils.hasSDCard(LifeServiceActivity.this)){
							showToast("没有SD卡");
						}else{
							BaseDialog.ButtonClickListener buttonlistener=new BaseDialog.ButtonClickListener() {

								@Override
								public void onButtonClick(int button, View v) {
									if(button == BaseDialog.BUTTON_CONFIRM){
										SoftwareUtils.downloadApk(LifeServiceActivity.this,
												businessesInfo.getDownUrl(), "temp.apk");
									}else{
										// Overwrites only the upper-case APP_ID; the lower-case
										// appId keeps the business id.
										intent.putExtra("APP_ID", "402");
										try {
											startActivity(intent);
										} catch (Exception e) {
											e.printStackTrace();
											showToast("该功能正在开发中");
										}	
									}
								}
							};
							DialogUtils.showTextDialog(LifeServiceActivity.this, "发现新版本，是否立即更新？", 3, buttonlistener);
						}
					}else{
						intent.putExtra("APP_ID", "402");
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							showToast("该功能正在开发中");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if("酒店预订".equals(businessesInfo.getName())){
				// Hotel booking follows the flight-booking flow but sends APP_ID "499".
				try {
					int localVersion=Integer.valueOf(businessesInfo.getVersion());

					if(SoftwareUtils.hasNewVersion(LifeServiceActivity.this, packageName, localVersion)){
						if(!SoftwareUtils.hasSDCard(LifeServiceActivity.this)){
							showToast("没有SD卡");
						}else{
							BaseDialog.ButtonClickListener buttonlistener=new BaseDialog.ButtonClickListener() {

								@Override
								public void onButtonClick(int button, View v) {
									if(button == BaseDialog.BUTTON_CONFIRM){
										SoftwareUtils.downloadApk(LifeServiceActivity.this,
												businessesInfo.getDownUrl(), "temp.apk");
									}else{
										intent.putExtra("APP_ID", "499");
										try {
											startActivity(intent);
										} catch (Exception e) {
											e.printStackTrace();
											showToast("该功能正在开发中");
										}	
									}
								}
							};
							DialogUtils.showTextDialog(LifeServiceActivity.this, "发现新版本，是否立即更新？", 3, buttonlistener);
						}
					}else{
						intent.putExtra("APP_ID", "499");
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							showToast("该功能正在开发中");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if("111".equals(businessesInfo.getBusinessId())){
				try {
					int localVersion=Integer.valueOf(businessesInfo.getVersion());

					if(SoftwareUtils.hasNewVersion(LifeServiceActivity.this, packageName, localVersion)){
						if(!SoftwareUtils.hasSDCard(LifeServiceActivity.this)){
							showToast("没有SD卡");
						}else{
							BaseDialog.ButtonClickListener buttonlistener=new BaseDialog.ButtonClickListener() {

								@Override
								public void onButtonClick(int button, View v) {
									if(button == BaseDialog.BUTTON_CONFIRM){
										SoftwareUtils.downloadApk(LifeServiceActivity.this,
												businessesInfo.getDownUrl(), "temp.apk");
									}else{
										if(AppUtils.isDeviceReady(LifeServiceActivity.this)){
											try {
												startActivity(intent);
											} catch (Exception e) {
												e.printStackTrace();
												showToast("该功能正在开发中");
											}
										}
									}
								}
							};
							DialogUtils.showTextDialog(LifeServiceActivity.this, "发现新版本，是否立即更新？", 3, buttonlistener);
						}
					}else{
						if(AppUtils.isDeviceReady(LifeServiceActivity.this)){
							try {
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
								showToast("该功能正在开发中");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// Any other installed business launches directly; a launch failure shows the
				// "under development" toast.
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					showToast("该功能正在开发中");
				}	
			}
		}else{
			// Without an SD card, nothing is downloaded and only a toast is shown.
			if(SoftwareUtils.hasSDCard(LifeServiceActivity.this)){
				SoftwareUtils.downloadApk(LifeServiceActivity.this,
						businessesInfo.getDownUrl(), "temp.apk");
			}else{
				showToast("没有SD卡");
			}
		}
	}

	/**
	 * Resource id 0 is passed because getView inflates its own layout; the list is kept by
	 * reference to read names and icons by position.
	 */
	private class GridViewAdapter extends ArrayAdapter<BusinessItem>{

		private Context mContext;
		private List<BusinessItem> mGridViewItems;

		public GridViewAdapter(Context context, List<BusinessItem> objects) {
			super(context, 0, objects);
			mContext = context;
			mGridViewItems = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell and inflates only when none is offered.
			if( convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(ResourceUtil.getLayoutId(
						"R.layout.home_life_service_item"), null);
			}
			try {
				TextView textTv =(TextView) convertView.findViewById(ResourceUtil.getId(
						"R.id.text"));
				WebImageView iconTv =(WebImageView) convertView.findViewById(ResourceUtil.getId(
						"R.id.icon"));
				textTv.setText(mGridViewItems.get(position).getName());

				// An icon value without an "http" prefix is looked up as a drawable name in this
				// app's package; otherwise it loads asynchronously with default_icon as the
				// fallback.
				if(!mGridViewItems.get(position).getIcon().startsWith("http")){
					int id=mContext.getResources().getIdentifier(mGridViewItems.get(position).getIcon(),
							"drawable", mContext.getPackageName());
					iconTv.setImageResource(id);
				}else{
					iconTv.setURLAsync(mGridViewItems.get(position).getIcon(),ResourceUtil.getDrawableId(
							"R.drawable.default_icon"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(TAG, "GridViewAdapter error");
			}
			return convertView;
		}

	}



}
