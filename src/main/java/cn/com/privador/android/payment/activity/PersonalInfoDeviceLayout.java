/*
 * Builds a vertical list of device rows from BindItem entries, inflating one row per item, or a
 * single placeholder row when the list is null or empty. Each row's button is shown, labelled and
 * wired from the item's status, its current flag and the count limit. A click goes to the listener
 * set with setCallBack, together with a show flag that flips on each press.
 */
package cn.com.privador.android.payment.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.privador.android.payment.common.domain.BindItem;
import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.util.List;

public class PersonalInfoDeviceLayout extends LinearLayout {

    public PersonalInfoDeviceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public PersonalInfoDeviceLayout(Context context) {
        super(context);
        this.init();
    }

    private LayoutInflater layoutInflater;

    private void init() {
        layoutInflater = LayoutInflater.from(this.getContext());
        setOrientation(VERTICAL);
    }

    /**
     * May be null, in which case ActionListener ignores clicks entirely and does not even flip the
     * label.
     */
    private OnButtonClickListener clickListener;

    public void setCallBack(OnButtonClickListener onButtonClickListener) {
        clickListener = onButtonClickListener;
    }

    public void setupLayout(List<BindItem> phoneSnlist, int num) {
        // Clearing first makes repeated calls replace the rows rather than append to them.
        this.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are in pixels, so this is 10 px below each row regardless of screen
        // density.
        params.bottomMargin = 10;

        if (phoneSnlist == null || phoneSnlist.size() == 0) {
            View itemView = layoutInflater.inflate(ResourceUtil.getLayoutId(
            				"R.layout.activity_personalinfo_dev_none"), null);
            this.addView(itemView, params);
        }else{
        	// total is the size of the whole list, not only of unbound items, and num is passed
        	// through as the allowed maximum.
        	final int total = phoneSnlist.size();
        	for (BindItem item : phoneSnlist) {
                View itemView = layoutInflater.inflate(ResourceUtil.getLayoutId(
                				"R.layout.activity_personalinfo_dev_item"), null);
                setupItemView(itemView,item,total,num);
                this.addView(itemView, params);
            }
        }
    }

    private void setupItemView(View itemView, BindItem item, int total, int maxSize){

        TextView title = (TextView) itemView.findViewById(ResourceUtil.getId("R.id.title"));
        TextView sn    = (TextView) itemView.findViewById(ResourceUtil.getId("R.id.sn"));
        Button action  = (Button)   itemView.findViewById(ResourceUtil.getId("R.id.action"));

        // The button starts hidden; only status 0 on the current device, or status 2 within the
        // limit, shows it, and any other status leaves the sn text as inflated.
        action.setVisibility(View.GONE);

        title.setText("检测到：");

        if("0".equals(item.status)){
            sn.setText(item.sn);
            //本机绑定
            if(item.isCurrent){
                action.setText("解绑");
                action.setVisibility(View.VISIBLE);
                action.setOnClickListener(new ActionListener(item,1));
            }else{
                //已绑定
                title.setText("已绑定：");
            }
        }else if("1".equals(item.status)){
            sn.setText(item.sn);
        }else if("2".equals(item.status)){
            // Example: 3 items with num 3 shows the bind button; 4 items with num 3 shows no
            // button and a toast, once for each status-2 row.
            if(total <= maxSize){
                sn.setText(item.sn);
                action.setText("绑定");
                action.setVisibility(View.VISIBLE);
                action.setOnClickListener(new ActionListener(item,0));
            }else{
                sn.setText(item.sn);
                Toast.makeText(getContext(),"设备个数已超限，请先解绑原设备或使用原设备。",Toast.LENGTH_SHORT).show();
            }
        }
    }

    public interface OnButtonClickListener {
        /**
         * These values match the ints ActionListener is built with: 0 for the bind row and 1 for
         * the unbind row.
         */
        int ACTION_BIND   = 0;
        int ACTION_UNBIND = 1;

        void OnButtonClick(BindItem item, final int action, final boolean show);
    }

    class ActionListener implements View.OnClickListener {

        private boolean show;

        private int action;

        private BindItem item;

        public ActionListener(BindItem item, int action){
            show   = false;
            this.item   = item;
            this.action = action;
        }

        @Override
        public void onClick(View view) {
            if(clickListener != null){
                // For a bind row, the first click shows "取消" and reports show=true, and the second
                // restores "绑定" and reports false.
                show = !show;
                ((Button) view).setText(show ? "取消" : (action == 0 ? "绑定" : "解绑"));
                clickListener.OnButtonClick(item, action, show);
            }
        }

    }

}
