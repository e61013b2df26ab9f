/*
 * Underlines whatever text is set by wrapping it in <u> tags and letting Html.fromHtml turn that
 * markup into an underline span before TextView stores it.
 */
package cn.com.privador.android.payment.common.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class LinedTextView extends TextView {

	public LinedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinedTextView(Context context) {
		super(context);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// The text is flattened to a plain string and parsed as HTML, so any spans it had are lost
		// and characters such as < or & in it are read as markup.
		StringBuffer sb = new StringBuffer();
        // 用<u>标签包裹文本以显示下划线
        sb.append("<u>").append(text).append("</u>");
        String lastText = sb.toString();
        super.setText(Html.fromHtml(lastText), type);
	}

}
