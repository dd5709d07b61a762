/*
 * Lets the user pick one NAS model icon from a dialog holding a two-column grid, and stores the
 * choice as a decimal string in the preference's persisted value. Opening the dialog reads that
 * value into mSelect and builds one cell per entry of nas_model_list, pairing it with the icon at
 * the same index of nas_icon_list. The selected cell is shown in cyan, and taps move mSelect and
 * the highlight. Only a positive close writes mSelect back, while getIndex, setIndex and init read
 * or overwrite the same stored string outside the dialog.
 */
package jp.co.belviren.WebAccess.nas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.belviren.WebAccessBiz.R;

public class NasListPreference extends DialogPreference {
    /**
     * Grid position of the chosen icon. The value -1 means nothing is chosen yet, which makes the
     * click handler skip clearing an old highlight, and the value is reloaded from storage each
     * time the dialog view is built.
     */
    int mSelect = -1;
    
    /**
     * Pixel sizes read from dimension resources in the constructor. getView uses the icon pair and
     * the text pair as each cell's fixed layout size, and uses mTextPadding as the text's left
     * padding only.
     */
    public int mIconWidth;
    public int mIconHeight;
    public int mTextWidth;
    public int mTextHeight;
    public int mTextPadding;
    
    public NasListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIconWidth = context.getResources().getDimensionPixelSize(R.dimen.pref_nas_icon_width);
        mIconHeight = context.getResources().getDimensionPixelSize(R.dimen.pref_nas_icon_height);
        mTextWidth = context.getResources().getDimensionPixelSize(R.dimen.pref_nas_text_width);
        mTextHeight = context.getResources().getDimensionPixelSize(R.dimen.pref_nas_text_height);
        mTextPadding = context.getResources().getDimensionPixelSize(R.dimen.pref_nas_text_padding);
    }
    
    // 主な処理
    @Override 
    protected View onCreateDialogView() {
        // 現在の選択アイコンを設定する
        mSelect = Integer.parseInt(getPersistedString("0"));
        
        // グリッドビュー作成
        GridView list = new GridView(getContext());
        // 列数を２にする
        list.setNumColumns(2);
        // 行クリック処理
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 以前選択していた行の選択を解除する
                if (mSelect >= 0) {
                    // Every cell carries its Integer position as its tag, so the old cell is found
                    // by matching mSelect. If that cell is not on screen the lookup gives null and
                    // nothing is cleared, and when getView draws the cell again it leaves it
                    // uncolored because mSelect has moved.
                    View v = parent.findViewWithTag(mSelect);
                    if (v != null) 
                        v.setBackgroundColor(0);
                }
                mSelect = position;
                // 選択アイテムを ＣＹＡＮ にする
                view.setBackgroundColor(Color.CYAN);
            }
        });
        // アダプターを設定
        list.setAdapter(new BaseAdapter() {
            // Icons are taken by the same position as the model names, so nas_icon_list needs an
            // entry for every name in nas_model_list.
            private TypedArray images = getContext().getResources().obtainTypedArray(R.array.nas_icon_list);
            String[] strings = getContext().getResources().getStringArray(R.array.nas_model_list);

            @Override
            public int getCount() {
                return strings.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            // アイコンと機種名を並べたセルを作成して返す
            @SuppressWarnings("deprecation")
			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ImageView
                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(new GridView.LayoutParams(mIconWidth, mIconHeight));
                imageView.setPadding(0, 0, 0, 0);
                Drawable icon = images.getDrawable(position);
                imageView.setImageDrawable(icon);
                
                // TextVew
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(new GridView.LayoutParams(mTextWidth, mTextHeight));
                textView.setPadding(mTextPadding, 0, 0, 0);
                textView.setText(strings[position]);
                
                // あわせて返す
                LinearLayout linear = new LinearLayout(getContext());
                // Each call builds a fresh cell instead of reusing convertView. Its tag and
                // highlight are set anew every time, and the cell is cyan only when position
                // equals mSelect.
                linear.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));
                linear.setOrientation(LinearLayout.VERTICAL);
                linear.addView(imageView);
                linear.addView(textView);
                // 選択アイテムを ＣＹＡＮ にする
                if (position == mSelect)
                    linear.setBackgroundColor(Color.CYAN);
                else 
                    linear.setBackgroundColor(0);
                // Tagに値を持っておく
                linear.setTag(position);
                    
                return linear;
            }
        });
        
        LinearLayout linearLayout = new LinearLayout(getContext());
        
        linearLayout.addView(list);
        return linearLayout;
    }
    
    // DialogAvtivity 作成時の処理を追加したい時に
    @Override 
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }
    
    @Override 
    protected void onDialogClosed(boolean positiveResult) {
        // Only a positive close keeps the choice, and a cancel drops the taps. mSelect still holds
        // the last tapped position until the next dialog reloads it from storage.
        if (positiveResult) {
            // The value is stored before the listener is called, and the listener receives the
            // same decimal string, for example "3" for the fourth cell.
            persistString(Integer.toString(mSelect));
            callChangeListener(Integer.toString(mSelect));
        }
        super.onDialogClosed(positiveResult);
    }
    
    public void init() {
        // Resets the stored choice to the first icon but leaves mSelect as it is. The next dialog
        // picks up the reset when it reads storage.
        persistString("0");
    }

    // 保存されている画像インデックスを返す
    public int getIndex() {
        // Falls back to 0 when nothing is stored. A stored value that is not a decimal integer
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(getPersistedString("0"));
    }
    
    public void setIndex(int iconNo) {
        mSelect = iconNo;
        persistString(Integer.toString(mSelect));
    }
}
