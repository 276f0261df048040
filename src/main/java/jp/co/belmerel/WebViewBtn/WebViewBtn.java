/*
 * Shows a close button, drawn from the "close_btn" drawable, in an absolute layout laid over the
 * activity, and reports through IsClick whether it was pressed. Init must run first: it builds the
 * button and layout and adds the layout on the UI thread. The button starts 100x100 at (-500,
 * -500), off-screen, until SetArea scales a reference-resolution rectangle to display pixels and
 * moves it. A touch press and release resize the button, and a click removes it through Dispose
 * and sets the flag IsClick reads.
 */
package jp.co.belmerel.WebViewBtn;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;

public class WebViewBtn {
    
	private Activity unityActivity;
	private Button imgBtn;
	private AbsoluteLayout layout;
	private Boolean isClick = false;
	private int btnW = 100;
	private int btnH = 100;
	private int btnX = -500;
	private int btnY = -500;
	
	
	/**
	 * ボタンサイズ設定 Touch時
	 */
	private void SetTouchScale(Boolean b){
		// false is passed on ACTION_DOWN to enlarge the pressed button; true on ACTION_UP restores
		// the size set by SetArea.
		if(b == false){
			unityActivity.runOnUiThread(new Runnable(){
				public void run(){
					// Example: btnW 100 gives w = (int)101.2 = 101, and the x offset is (int)(101
					// - 100 - 0.5) = (int)0.5 = 0, so a press widens the button by one pixel
					// without moving it.
					int w = (int)(btnW + 1.2);
					int h = (int)(btnH + 1.2);
					int x = (btnX + (int)(w-btnW-0.5));
					int y = (btnY + (int)(h-btnH-0.5));
					imgBtn.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
				}
			});
		}
		else{
			unityActivity.runOnUiThread(new Runnable(){
				public void run(){
					imgBtn.setLayoutParams(new AbsoluteLayout.LayoutParams(btnW, btnH, btnX, btnY));
				}
			});
		}
    }
	
	
	/**
	 * 破棄
	 */
	public void Dispose(){
		// The null check makes a second call do nothing; unityActivity is cleared at once, while
		// the views are only released later when the UI thread runs the runnable.
		if(unityActivity != null){
			unityActivity.runOnUiThread(new Runnable(){
				public void run(){
					layout.removeView(imgBtn);
					imgBtn = null;
					layout = null;
				}
			});
			unityActivity = null;
		}
	}
	
	
	/**
	 * 初期化
	 */
	public void Init(Activity act){
		isClick = false;
		unityActivity = act;
		imgBtn = new Button(unityActivity);
		
	    Resources r = unityActivity.getResources();
	    int resId = r.getIdentifier("close_btn", "drawable", unityActivity.getPackageName());
		imgBtn.setBackgroundResource(resId);
		imgBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The flag is set after Dispose has queued removal, so IsClick turns 1 while the
				// button is going away.
				Dispose();
				isClick = true;
			}
		});
		
		imgBtn.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e){
				if(e.getAction() == MotionEvent.ACTION_DOWN){
					SetTouchScale(false);
				}
				else if(e.getAction() == MotionEvent.ACTION_UP){
					SetTouchScale(true);
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after the resize.
				return false;
			}
		});

		
		layout = new AbsoluteLayout(unityActivity);
		layout.addView(imgBtn, new AbsoluteLayout.LayoutParams(btnW, btnH, btnX, btnY));
		
		unityActivity.runOnUiThread(new Runnable(){
			public void run(){
				// FILL_PARENT makes the layout cover the whole activity, so the absolute
				// coordinates are relative to its top-left corner.
				unityActivity.addContentView(layout, new ViewGroup.LayoutParams(
	        			     ViewGroup.LayoutParams.FILL_PARENT,
	        			     ViewGroup.LayoutParams.FILL_PARENT));
			}
		});
	}
	
	/**
	 * 閉じるボタンが押されたかを返す
	 * @return 押された場合は1、それ以外は0
	 */
	public int IsClick(){
		// Returned as 1 or 0 rather than a boolean; it stays 1 until Init resets it.
		return isClick ? 1 : 0;
	}
	
	
	/**
	 * エリア設定
	 * @param x 対象の左上のX座標
	 * @param y 対象の左上のY座標
	 * @param w 対象の幅値
	 * @param h 対象の高値
	 * @param x_ref 解像度X
	 * @param y_ref 解像度Y
	 */
	public void SetArea(int x, int y, int w, int h, int x_ref, int y_ref){
		Display display = ((WindowManager) unityActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Example: a 1080-pixel-wide display with x_ref 540 gives r_x = 2.0, so x 10 and w 100
		// become btnX 20 and btnW 200.
		float r_x = (float)display.getWidth() / x_ref;
		float r_y = (float)display.getHeight() / y_ref;
		
		btnW = (int)(w * r_x);
		btnH = (int)(h * r_y);
		btnX = (int)(x * r_x);
		btnY = (int)(y * r_y);
		
		unityActivity.runOnUiThread(new Runnable(){
			public void run(){
				imgBtn.setLayoutParams(new AbsoluteLayout.LayoutParams(btnW, btnH, btnX, btnY));
			}
		});
	}
	
	
}
