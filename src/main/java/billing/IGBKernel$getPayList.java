package billing;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 用來呼叫到儲值列表用圖片與產生文字描述的類別<br>
 */
public class IGBKernel$getPayList extends BaseAdapter {
	private LinearLayout rowContainer = null;
	final IGBKernel kernel;
	protected IGBKernel$getPayList(IGBKernel referece) {
		super();
		kernel	= referece;
	}

	@Override
	public int getCount() {
		return kernel.payItems == null ? 0 : kernel.payItems.length();
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout thisRowContainer;
		FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL);

		if (convertView == null) {					
			rowContainer			= new LinearLayout(IGBKernel.application);
			ImageView iconView		= new ImageView(IGBKernel.application);
			iconView.setPadding(5, 0, 0, 0);
			TextView itemTextInfo	= new TextView(IGBKernel.application);			
			rowContainer.addView(iconView,infoParams);
			rowContainer.addView(itemTextInfo,infoParams);
			thisRowContainer	= rowContainer;
		}else{
			thisRowContainer 	= (LinearLayout) convertView;
		}
		
		thisRowContainer.setBackgroundColor(IGBKernel.backgroundColor);
		thisRowContainer.setBackgroundDrawable(kernel.itemLineDrawable);		
		thisRowContainer.setGravity(Gravity.CENTER_VERTICAL);

		if (rowContainer != null) {
			if (kernel.payItems != null) {
				try {
					ImageView iconView 	= (ImageView) thisRowContainer.getChildAt(0);
					iconView.setPadding(10, 0, 0, 0);
					TextView itemTextInfo = (TextView) thisRowContainer.getChildAt(1);
					itemTextInfo.setText(kernel.payItems.getJSONObject(position).getString("title") + ":\n");
					itemTextInfo.append("價格:" + kernel.payItems.getJSONObject(position).getString("price") 
							                   + " " + kernel.payItems.getJSONObject(position).getString("currency"));
					itemTextInfo.setTextColor(IGBKernel.wordColor);

					iconView.setId(position);
					/*
					 * 若itemInfo有變則在此更改顯示項目 
					 */
					thisRowContainer.setId(position);
					itemTextInfo.setId(position);
					iconView.setImageBitmap((Bitmap) kernel.payIcons.get(position));
					iconView.setOnClickListener(new ItemIconClickListener(this,position,iconView));
					thisRowContainer.setOnClickListener(new RowClickListener(this,position,thisRowContainer));
					itemTextInfo.setOnClickListener(new ItemNameClickListener(this,position,itemTextInfo));
				} catch (Exception error) {
					error.printStackTrace();
				}
			}
		}
		return thisRowContainer;
	}
}
