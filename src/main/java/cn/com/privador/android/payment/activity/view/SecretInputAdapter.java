/*
 * Supplies the twelve keys of a number pad grid: the digits 0–9 in an order shuffled once with
 * SecureRandom, then the cancel and ok strings. getView draws the first ten as plain labels. The
 * last two positions get special looks and their text is blanked.
 */
package cn.com.privador.android.payment.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.privador.android.payment.common.util.ResourceUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SecretInputAdapter extends BaseAdapter {
	
	private Context mContext;
    private List<String> result;

    Random ran = new SecureRandom();
    
    String basechar[] = {"0","1","2","3","4","5","6","7","8","9"};
    
    
    public SecretInputAdapter(Context context){
        mContext = context;
        // The shuffle runs only here, so the key order stays fixed for as long as this adapter
        // lives.
        result = getRandom();
    }
    
    public int getCount() {
        return result.size();
    }
 
    public Object getItem(int position) {
        return result.get(position);
    }
 
    /**
     * Every item reports the same id, 0.
     */
    public long getItemId(int position) {
        return 0;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(ResourceUtil.getLayoutId("R.layout.secretinput_item"), null);
        }
        
        TextView tv = (TextView)convertView.findViewById(ResourceUtil.getId("R.id.key_lab"));
        tv.setText((String)getItem(position));
        // Position 10 holds the cancel string but shows a gray background and the delete image
        // instead of text.
        if(position==10){
        	convertView.setBackgroundColor(0xff666666);
        	tv.setText(" ");
        	ImageView lv = (ImageView)convertView.findViewById(ResourceUtil.getId("R.id.num_delete_btn"));
        	lv.setVisibility(View.VISIBLE);
        }
        // Position 11 holds the ok string but shows only the key drawable.
        if(position==11){
        	convertView.setBackgroundResource(ResourceUtil.getDrawableId("R.drawable.key"));
        	tv.setText(" ");
        }
        return convertView;
    }
	
	// shuffled digits 0-9, followed by the cancel and ok labels
    private List<String> getRandom() {
        List<String> result = new ArrayList<String>();
        List<String> base = new ArrayList<String>();
        
        for(int i=0;i<basechar.length;i++){
        	base.add(basechar[i]);
        }
        
        // Each pass draws a random index among the digits still left and moves that digit across.
        // With 10 left, r is 0–9, then 0–8, and so on, so base is empty after ten passes.
        while (base.size() > 0) {
            int r = ran.nextInt(base.size());
            String tmp = base.get(r);
            if (!result.contains(tmp)) {
                result.add(tmp);
                base.remove(tmp);
            }
        }
        result.add(ResourceUtil.getStringById(mContext, "R.string.cancel"));
        result.add(ResourceUtil.getStringById(mContext, "R.string.ok"));
        return result;
    }
}
