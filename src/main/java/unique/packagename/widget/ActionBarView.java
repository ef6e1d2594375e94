/*
 * Custom action bar that inflates action_bar_view into itself, then caches its title, subtitle,
 * avatar and typing-indicator child views. All four constructors run init, which has to succeed
 * before any bind or getter call is made, because those calls use the cached views. The back
 * button asks the hosting Activity to handle a back press.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

public class ActionBarView extends LinearLayout {

	protected TextView subTittle;

	protected TextView title;

	protected ImageView avatar;

	protected TextView typingText;

	protected View typingContainer;

	protected SendingIndicator typing;

	public ActionBarView(Context context) {
		super(context);
		init();
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActionBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	protected void init() {
		inflate(getContext(), R.layout.action_bar_view, this);

		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the context is a wrapper rather than the Activity itself, the tap does
				// nothing.
				if (getContext() instanceof Activity) ((Activity) getContext()).onBackPressed();
			}
		});
		subTittle = (TextView)findViewById(R.id.subtitle);
		title = (TextView)findViewById(R.id.name);
		avatar = (ImageView) findViewById(R.id.title_avatar);
		typingContainer = findViewById(R.id.typing_cnt);
		typingText = (TextView)findViewById(R.id.typing_text);
		typing = (SendingIndicator)findViewById(R.id.typing);
	}

	public void bindTittle(String title) {
		this.title.setText(title);
	}

	public void bindSubtitle(String subtitle) {
		this.subTittle.setText(subtitle);
	}

	/**
	 * The size is in raw pixels, not sp: 48 gives 48 px at any density or font scale.
	 */
	public void setTextSize(float size) {
		this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * Delegates loading and caching to the shared image-loader singleton; singlePerson is passed
	 * through unchanged.
	 */
	public void bindAvatar(String url, boolean singlePerson) {
		AppImageLoader.getInstance().displayPhoto(url, avatar, "", singlePerson);
	}

	public TextView getTittleView() {
		return title;
	}

	public TextView getSubTittleView() {
		return subTittle;
	}

	public void hideBackBtn() {
		// Hides the back_ic view only; the click listener was set on back_btn.
		findViewById(R.id.back_ic).setVisibility(View.GONE);
	}

}
