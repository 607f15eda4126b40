/*
 * Shows three guide pages in a ViewPager, with one indicator view per page beneath them; tapping
 * the picture on the third page opens StartActivity and closes the guide. The pages are inflated
 * once in onCreate and kept in a list, and the adapter adds those same views to the pager and
 * removes them again. The page-change listener recolours the indicators on each page change, using
 * the indicator group's child count as the page count.
 */
package com.cynoria.myoface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GuidePageActivity extends Activity {
  
    ViewPager viewPager ;
    PageAdapter adapter ;
    PageChangeListener pageChangeListener ;
    ArrayList<View> pages ;
    ViewGroup rootView;
	TextView[] indicators;

    ViewGroup indicatorGroup;
    
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Must come before setContentView, which runs last in this method.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    LayoutInflater inflater =  getLayoutInflater();
    rootView = (ViewGroup) inflater.inflate(R.layout.activity_guidepage, null);
    
    
    pages = new ArrayList<View>();
    pages.add(inflater.inflate(R.layout.v1_guidepage_1, null));
    pages.add(inflater.inflate(R.layout.v1_guidepage_2, null));
    // The third page is kept as a ViewGroup so its image can get the click handler that leaves the
    // guide.
    ViewGroup v3 = (ViewGroup)  inflater.inflate(R.layout.v1_guidepage_3, null);
    ImageView imageView = (ImageView) v3.findViewById(R.id.imageview_loadingpage_main2);
    imageView.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View _v) {
			Intent intent = new Intent(GuidePageActivity.this, StartActivity.class);
	        startActivity(intent);
	        // finish removes the guide from the back stack, so Back from StartActivity does not
	        // return here.
	        finish();
		}});
    pages.add(v3);

    rootView = (ViewGroup) inflater.inflate(R.layout.activity_guidepage, null);
    // One indicator per page, sized from pages, so adding a page also adds an indicator.
    indicators = new TextView[pages.size()];
    indicatorGroup = (ViewGroup) rootView.findViewById(R.id.viewGroup_indicator_guide);
    for (int i = 0; i < pages.size(); i++) {
        TextView textView = new TextView(this);

        // Each indicator is a blank TextView, 40 by 20 pixels, whose background drawable shows its
        // state; only the first starts as current.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(40,20);
        textView.setLayoutParams(lp);
        textView.setPadding(30, 30, 30, 30);
        indicators[i] = textView;

        if (i == 0) {
            indicators[i].setBackgroundResource(R.drawable.indicator_current);
        } else {
            indicators[i]
                    .setBackgroundResource(R.drawable.indicator_default);
        }


        indicatorGroup.addView(indicators[i]);

    }

    // ViewPager
    viewPager = (ViewPager) rootView.findViewById(R.id.viewPager_guide);
    adapter  = new PageAdapter();
    viewPager.setAdapter(adapter);
    
    pageChangeListener = new PageChangeListener();
    viewPager.setOnPageChangeListener(pageChangeListener);
    
    setContentView(rootView);
  }

    
    @Override
  protected void onPause() {
	super.onPause();
  }
    @Override
  protected void onResume() {
	super.onResume();
  }
  
  /**
   * Serves the views already inflated into pages instead of inflating new ones.
   */
  class PageAdapter extends PagerAdapter {
    @Override
    public int getCount() {
      return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // The identity check works because instantiateItem returns the page view itself as the key.
      return view==object;
    }
    
    @Override  
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object objectView) {      
        // Removes the cached view so instantiateItem can add it again later without it still
        // having a parent.
        container.removeView(pages.get(position));
       
    }

    @Override 
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }
    
    @Override
    public void finishUpdate(ViewGroup container) {
      super.finishUpdate(container);
    }
  }
  
  class PageChangeListener implements
  ViewPager.OnPageChangeListener {

	  @Override
	  public void onPageScrollStateChanged(int state) {
	
	  }
	
	  @Override
	  public void onPageScrolled(int position, float offset, int offsetPixels) {
	
	  }
	
	  /**
	   * Marks every indicator current, then sets all but position back to default. With three
	   * pages, position 1 leaves only the middle one current. Position 2, the last page, then
	   * switches all three to the indicator_nothing drawable. indicatorGroup must hold only the
	   * indicators, since its child count stands in for the page count.
	   */
	  @Override
	  public void onPageSelected(int position) {
	  
	  	for(int i = 0; i < indicatorGroup.getChildCount(); i ++){
		      // 初始化指示器
		      indicatorGroup.getChildAt(i)
		              .setBackgroundResource(R.drawable.indicator_current);
		      // 设置当前页指示器
		      if (position != i) {
		          indicatorGroup.getChildAt(i)
		                  .setBackgroundResource(R.drawable.indicator_default);
		      }
	  	}
	      // 最后一页隐藏所有指示器
	      if(position == indicatorGroup.getChildCount() - 1){
	      	for(int i = 0; i < indicatorGroup.getChildCount(); i ++){
	  	      indicatorGroup.getChildAt(i)
	  	              .setBackgroundResource(R.drawable.indicator_nothing);
	      	}
	      }
	      
	  }
  }
}
