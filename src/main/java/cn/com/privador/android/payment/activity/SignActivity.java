/*
 * Collects a handwritten signature for a payment or cancellation, saves it as a small PNG and
 * uploads it with the order details. The order id, amount and type come either from a JSON
 * "SIGN_INFO" intent extra or from the shared PayCommonInfo fields. The inner SignView records
 * strokes into a cached bitmap. On submit, startTask saves that bitmap in the background, and
 * uploadFile then posts it. The upload callbacks send a Message to handler, which shows either a
 * success dialog that finishes with an OK result or a retry dialog that reruns startTask.
 */
package cn.com.privador.android.payment.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.privador.android.payment.common.AppConfig;
import cn.com.privador.android.payment.common.AppUtils;
import cn.com.privador.android.payment.common.RequestUrls;
import cn.com.privador.android.payment.common.StringUtils;
import cn.com.privador.android.payment.common.SuperOnClickListener;
import cn.com.privador.android.payment.common.TitleBarManager;
import cn.com.privador.android.payment.common.dialog.BaseDialog;
import cn.com.privador.android.payment.common.dialog.DialogUtils;
import cn.com.privador.android.payment.common.domain.PayCommonInfo;
import cn.com.privador.android.payment.common.error.ErrorReportUtils;
import cn.com.privador.android.payment.common.util.LogUtil;
import cn.com.privador.android.payment.common.util.ResourceUtil;
import cn.com.privador.android.payment.device.utils.ToolUtils;

import com.android.http.RequestManager;
import com.android.http.RequestMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电子签名
 *
 */
public class SignActivity extends BaseActivity {
    private SignView mSignView;
    private Button mClearSignBtn;
    private Button mSubmitBtn;
    private RelativeLayout mSignArea;
    private TextView mSignTipText;
    /**
     * Set by any touch on SignView and cleared by the clear button; submit is refused while false.
     */
    private boolean mIsSigned = false;
    /**
     * Screen size read in initView; SignView.init sizes its first cache bitmap from these, so they
     * must be set before any SignView is created.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Path of the saved PNG, set by saveFile and read by uploadFile.
     */
    private String mFileName = "";
    private Bitmap mSignBitmap = null;
    private EditText mSignEdit;
    private String mobile;
    private String amount = "";// 如果是补签则会拿到补签的消费金额

    private String orderId = ""; // 订单号
    private TextView mAmountText;
    private String payOrDiscard = ""; // 消费还是撤销

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception ends setup silently; one thrown by initData also means initView never
        // runs.
        try {
            initData();
            initView();
        } catch (Exception exception) {
        }
    }

    /**
     * A non-empty SIGN_INFO extra must be a JSON object; its AMOUNT, PAY_ORDER_ID and
     * PAY_OR_DISCARD keys win over PayCommonInfo. Missing keys become empty strings through
     * optString.
     */
    private void initData() throws JSONException {
        String ReplenishSignInfo = getIntent().getStringExtra("SIGN_INFO");
        if (!TextUtils.isEmpty(ReplenishSignInfo)) {

            JSONObject signData = new JSONObject(ReplenishSignInfo);
            amount = signData.optString("AMOUNT");
            orderId = signData.optString("PAY_ORDER_ID");
            payOrDiscard = signData.optString("PAY_OR_DISCARD");
            LogUtil.d("SignActivity SIGN_INFO 签名信息 ： ", ReplenishSignInfo);

        } else {
            amount = PayCommonInfo.transMoney;
            orderId = PayCommonInfo.orderNo;
            payOrDiscard = PayCommonInfo.payORDiscard;
        }
    }

    private void initView() {
        setContentView(ResourceUtil.getLayoutId("R.layout.sign_activity"));
        TitleBarManager.create(this).setTitle("签 名")
                .setLeftButton(new SuperOnClickListener(SignActivity.this) {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        setBack();
                    }
                });
        mClearSignBtn = (Button) findViewById(ResourceUtil
                .getId("R.id.clear_sign_btn"));
        mSubmitBtn = (Button) findViewById(ResourceUtil
                .getId("R.id.submit_button"));
        mSignArea = (RelativeLayout) findViewById(ResourceUtil
                .getId("R.id.sign_area"));
        mSignTipText = (TextView) findViewById(ResourceUtil
                .getId("R.id.sign_tip_text"));
        mAmountText = (TextView) findViewById(ResourceUtil
                .getId("R.id.amount"));
        mSignEdit = (EditText) findViewById(ResourceUtil.getId("R.id.sign_mobile_edit"));

        // The amount is displayed through ToolUtils.moneyFormatFromCent.
        mAmountText.setText("RMB " + ToolUtils.moneyFormatFromCent(amount));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWidth = wm.getDefaultDisplay().getWidth();
        mHeight = wm.getDefaultDisplay().getHeight();
        // SignView is built in code and added to the sign_area container rather than inflated from
        // the layout.
        mSignView = new SignView(SignActivity.this);
        mSignArea.addView(mSignView);
        mSignView.requestFocus();

        setClickListener();
    }

    private void setClickListener() {
        mSubmitBtn.setOnClickListener(new SuperOnClickListener(
                SignActivity.this) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (!mIsSigned) {
                    Toast.makeText(SignActivity.this, "请签名", Toast.LENGTH_LONG)
                            .show();
                } else {
                    // An empty phone field falls back to PayCommonInfo.userPhone. A non-empty one
                    // must be exactly 11 characters and pass isPhoneValid, or submit stops with a
                    // toast.
                    mobile = mSignEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(mobile)) {

                        if (!(mobile.length() == 11 && ToolUtils
                                .isPhoneValid(mobile))) {
                            Toast.makeText(SignActivity.this, "手机号码格式有误",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    } else {
                        mobile = PayCommonInfo.userPhone;
                    }
                    // The bitmap is grabbed on the UI thread before the background task starts, so
                    // the task works on the strokes committed so far.
                    mSignBitmap = mSignView.getCachebBitmap();

                    startTask();
                }
            }
        });
        mClearSignBtn.setOnClickListener(new SuperOnClickListener(
                SignActivity.this, "清除签名") {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Replacing the whole view drops both the cached bitmap and any unfinished path,
                // which is simpler than clearing them in place.
                mIsSigned = false;
                mSignArea.removeView(mSignView);
                mSignView = new SignView(SignActivity.this);
                mSignArea.addView(mSignView);
                mSignView.requestFocus();
            }
        });
    }

    private void startTask() {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // The directory is resolved once into AppConfig.signFilePath and created if
                // absent. Any exception while scaling or saving is swallowed here.
                try {
                    // 准备保存路径
                    if (TextUtils.isEmpty(AppConfig.signFilePath)) {
                        AppConfig.signFilePath = AppUtils.getSignDir(SignActivity.this);
                    }

                    File file = new File(AppConfig.signFilePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    // 保存图片
                    // 使用新创建的对象
                    Bitmap bitmap = SignActivity.this.createBill(mSignBitmap);
                    SignActivity.this.saveFile(bitmap);
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs on the UI thread whether or not saving succeeded, using whatever mFileName
                // holds at that point.
                uploadFile();
            }
        }.execute();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog();
            // what 0 means the upload succeeded and what 1 means it failed; msg.obj carries the
            // text shown in the dialog.
            if (msg.what == 0) {
                DialogUtils.showTextSingleDialog(SignActivity.this,
                        (String) msg.obj,
                        new BaseDialog.ButtonClickListener() {

                            @Override
                            public void onButtonClick(int flag, View v) {
                                // The result is set both in the AppConfig global and on the
                                // activity before finishing.
                                AppConfig.RESULT_CODE = AppConfig.RESULTOK_CODE;
                                setResult(AppConfig.RESULTOK_CODE);
                                finish();
                            }
                        });
            } else if (msg.what == 1) {
                DialogUtils.showTextDialog(SignActivity.this, (String) msg.obj + ",是否重试?", tryAgainListener, null, "重试", "返回");
            }
        }

    };
    private BaseDialog.ButtonClickListener tryAgainListener = new BaseDialog.ButtonClickListener() {

        @Override
        public void onButtonClick(int flag, View v) {
            // Retry repeats the whole save and upload, not only the network request.
            startTask();
        }
    };

    /**
     * 上传图片
     */
    private void uploadFile() {
        RequestMap params = new RequestMap();
        // A single Message is obtained per upload, and exactly one of onSuccess or onError fills
        // and sends it.
        final Message msg = handler.obtainMessage();
        final File file = new File(mFileName);
        try {
            params.put("SIGN_IMAGE", file);
            params.put("PAY_ORDER_ID", orderId);
            params.put("SP", PayCommonInfo.sp);
            params.put("TYPE", payOrDiscard);
            params.put("PHONE", mobile);
        } catch (Exception exception) {

        }
        // The multipart POST carries the image file, order id, SP, the pay/cancel type and the
        // phone chosen on submit.
        mLoadControler = RequestManager.getInstance().post(RequestUrls.SIGN_IMAGE_URL, params, new RequestManager.RequestListener() {

            @Override
            public void onRequest() {
                showDialog("正在上传签名图片...");
            }

            @Override
            public void onSuccess(String response, String tag, int id) {
                JSONObject result = StringUtils.stringToJSONObject(response);
                LogUtil.d("upload", result.toString());
                if (!AppUtils.isDataError(result)) {
                    // The local PNG is removed only after the server accepts it, so a failed
                    // upload leaves the file in place for a retry.
                    file.delete();
                    LogUtil.e("responseHandler", "File delete");
                    msg.what = 0;
                    msg.obj = "票据上传成功";
                } else {
                    msg.what = 1;
                    msg.obj = "票据上传失败(" + result.optString("ACTION_RETURN_CODE") + ")";
                    // Stack frame index 2 is passed to the error report as the calling location.
                    ErrorReportUtils.reportError(SignActivity.this, "DATA_ERROR", "SIGN_IMAGE", "0", Thread.currentThread()
                            .getStackTrace()[2], msg.obj.toString());
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onError(String message, String tag, int id) {
                LogUtil.e("responseHandler", "onFailure: " + message);
                dismissDialog();
                msg.what = 1;
                msg.obj = ResourceUtil.getAppStringById(mInstance, "R.string.network_error");
                ErrorReportUtils.reportError(SignActivity.this, "NET_ERROR", "SIGN_IMAGE", "0", Thread.currentThread().getStackTrace()[2],
                        msg.obj.toString());
                handler.sendMessage(msg);
            }
        }, 0);
    }

    /**
     * Strokes are drawn live from path while the finger is down and are committed into
     * cachebBitmap on lift. onDraw paints the cache first and the live path on top.
     */
    private class SignView extends View {
        private Path path;
        private Paint paint;
        private Canvas cacheCanvas;
        private Bitmap cachebBitmap;
        private float cur_x;
        private float cur_y;

        public Bitmap getCachebBitmap() {
            return cachebBitmap;
        }

        public SignView(Context context) {
            super(context);
            init();
        }

        private void init() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(7);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(
                    ResourceUtil.getColorId("R.color.g666666")));
            path = new Path();

            // The first cache is only 1% of the screen, for example 10x19 on a 1080x1920 display;
            // onSizeChanged enlarges it once the view is laid out.
            cachebBitmap = Bitmap.createBitmap((int) (mWidth * 0.01),
                    (int) (mHeight * 0.01), Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cachebBitmap);
            cacheCanvas.drawColor(Color.TRANSPARENT);
        }

        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(cachebBitmap, 0, 0, null);
            canvas.drawPath(path, paint);
        }

        /**
         * The cache only ever grows. Each side becomes the larger of its current and new size, for
         * example a 10x19 cache in a 1080x600 view becomes 1080x600. Old content is copied to the
         * top-left corner, and a view that shrinks keeps the bigger bitmap.
         */
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            int curW = cachebBitmap != null ? cachebBitmap.getWidth() : 0;
            int curH = cachebBitmap != null ? cachebBitmap.getHeight() : 0;
            if (curW >= w && curH >= h) {
                return;
            }

            if (curW < w) {
                curW = w;
            }
            if (curH < h) {
                curH = h;
            }

            Bitmap newBitmap = Bitmap.createBitmap(curW, curH,
                    Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            cacheCanvas.drawColor(Color.TRANSPARENT);
            if (cachebBitmap != null) {
                newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
            }
            cachebBitmap = newBitmap;
            cacheCanvas = newCanvas;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Any touch, even a single tap with no movement, hides the tip and counts as signed.
            mSignTipText.setVisibility(View.GONE);
            mIsSigned = true;
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cur_x = x;
                    cur_y = y;
                    path.moveTo(cur_x, cur_y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The previous point serves as the control point and the current point as the
                    // end, giving a smoothed curve between samples.
                    path.quadTo(cur_x, cur_y, x, y);
                    cur_x = x;
                    cur_y = y;
                    break;
                case MotionEvent.ACTION_UP:
                    // Only ACTION_UP commits the stroke to the cache. Other actions such as cancel
                    // leave the path pending until the next down or up event.
                    cacheCanvas.drawPath(path, paint);
                    path.reset();
                    break;
            }
            invalidate();
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        setBack();
    }

    /**
     * Used by both the title-bar back button and the system back key, so either way the caller
     * sees RESULTBACK_CODE.
     */
    private void setBack() {
        AppConfig.RESULT_CODE = AppConfig.RESULTBACK_CODE;
        setResult(AppConfig.RESULTBACK_CODE);
        finish();
    }

    /**
     * 将签名缩放到 200x100 的票据图片
     *
     * @param signBitmap
     * @return
     */
    private Bitmap createBill(Bitmap signBitmap) {

        // The signature is stretched to a fixed 200x100 regardless of the cache's aspect ratio.
        // For example, a 1080x600 cache is scaled by about 0.185 horizontally and 0.167
        // vertically.
        final Bitmap output = Bitmap.createBitmap(200, // 宽度
                100, // 高度
                Bitmap.Config.ARGB_4444); // 透明
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();

        Bitmap scaleBitmap = Bitmap.createScaledBitmap(signBitmap, 200, 100,
                false);
        canvas.drawBitmap(scaleBitmap, 0, 0, paint);// 画签名背景

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The 4444 bitmap is round-tripped through PNG bytes and decoded again, yielding a new
        // bitmap object. PNG is lossless, so the quality value 80 has no effect here.
        output.compress(Bitmap.CompressFormat.PNG, 80, bos);
        byte[] b = bos.toByteArray();
        Bitmap toReturn = BitmapFactory.decodeByteArray(b, 0, b.length);
        return toReturn;
    }

    private void saveFile(Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            // The file is named after the order id, so signing the same order again overwrites the
            // earlier file.
            mFileName = AppConfig.signFilePath + File.separator + orderId + ".png";
            File mFile = new File(mFileName);
            mFile.createNewFile();
            fos = new FileOutputStream(mFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            LogUtil.e("SignActivity", "saveFile error");
        } finally {
            // The stream is flushed and closed even after a failure; close errors are ignored.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                }

            }
        }
    }
}
