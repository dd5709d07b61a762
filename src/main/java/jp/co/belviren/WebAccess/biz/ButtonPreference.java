/*
 * A preference row whose layout holds a view with id button; onBindView attaches the listener
 * stored by setOnClickListener to that view at each bind, so a listener set later takes effect
 * only on the next bind.
 */
package jp.co.belviren.WebAccess.biz;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import jp.co.belviren.WebAccessBiz.R;

public class ButtonPreference extends Preference {
    View.OnClickListener mClickListener;

    @Override
    protected void onBindView(View view) {
    	// ボタン割り当て
        view.findViewById(R.id.button).setOnClickListener(mClickListener);
        super.onBindView(view);
    }
    
    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mClickListener = onClickListener;
    }
}
