/*
 * Shows a promo image, picking among several sizes the one that best fits the view's own laid-out
 * size. Its metadata and the matching lists of image URLs and dimensions are supplied through
 * setters. onLayout calls layoutSubviews only when the width or height changes. That call chooses
 * a URL with URLForSize and fetches the bytes through PromoSlotsManager, showing a progress view
 * until a bitmap decodes. A failed fetch retries at most twice with a growing delay. copy builds a
 * new slot that shares the same lists and click listener.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;

public class PromoSlot extends RelativeLayout {

	private String identifier;
    ArrayList<String> filterKeys;
    private PromoSlotTypes type;
    private String placement;
    private int spacing;
	private int layoutWidth;
    private int layoutHeight;
	private URL link;
    
    private ImageView.ScaleType imageScaleType;
    
    // Image urls for different sizes
    private java.util.ArrayList<URL> imageUrls;
    
    /**
     * Parallel to imageUrls: the entry at index i describes the URL at index i. URLForSize maps a
     * chosen size back to its URL through this index.
     */
    private java.util.ArrayList<Size> imageDimensions;
    
    // Last known self size
    private final Size lastLayoutSize = new Size(0, 0);
    // Current self size
    private final Size tempLayoutSize = new Size(0, 0);
    
    // Activity Indicator
    private View activityIndicator;
    
    // View
    private ImageView imageView;

    private OnClickListener onClickListener = null;
    
    /**
     * Counts failed fetches. A third failure stops the retries.
     */
    private int imageDownloadAttempts = 0;
    
    public PromoSlot(Context context) {
    	super(context);
        init(context);
    }

    public PromoSlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PromoSlot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            layoutSubviews();
        	lastLayoutSize.width = tempLayoutSize.width;
        	lastLayoutSize.height = tempLayoutSize.height;
        } 
    }
    
    private void init(Context context) {
    	inflate(context, R.layout.promo_slot, this);

        imageView = (ImageView) findViewById(R.id.promoImage);
        // imageScaleType starts as null, so this always applies FIT_CENTER to the image view.
        setImageScaleType(ImageView.ScaleType.FIT_CENTER);

        activityIndicator = findViewById(R.id.promoProgress);
        activityIndicator.setVisibility(View.GONE);
    }

    /**
     * The lists are shared with the source rather than copied, so later edits to them affect both
     * slots. imageScaleType is not carried over, so the copy uses FIT_CENTER.
     */
    public PromoSlot copy()
    {
        PromoSlot promo = new PromoSlot(this.getContext());

        promo.identifier = this.identifier;
        promo.placement = this.placement;
        promo.filterKeys = this.filterKeys;
        promo.type = this.type;
        promo.spacing = this.spacing;
        promo.imageUrls = this.imageUrls;
        promo.imageDimensions = this.imageDimensions;
        promo.layoutWidth = this.layoutWidth;
        promo.layoutHeight = this.layoutHeight;
        promo.link = this.link;
        promo.setOnClickListener(this.onClickListener);

        return promo;
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // The listener is kept in a field so that copy can hand it to the new slot.
        onClickListener = l;
        super.setOnClickListener(l);
    }

    // Return proposed height of an image promo for the given width
    public float promoHeightForWidth(float width) {
        // The aspect ratio comes from the first dimension entry. A 600x300 entry at width 320
        // gives 160. An empty list throws.
        Size dim = imageDimensions.get(0);
        return ((dim.height * width) / dim.width);
    }

    // Return proposed width of an image promo for the given height
    public float promoWidthForHeight(float height) {
        Size dim = imageDimensions.get(0);
        return ((dim.width * height) / dim.height);
    }
    
    public void setImageScaleType(ImageView.ScaleType type) {
        if (imageScaleType != type) {
            imageScaleType = type;
            if (imageView != null) {
                imageView.setScaleType(type);
            }
        }
    }
 
    /**
     * Wide images are compared on width and others on height; excess is how far the image is
     * larger than the view. A candidate replaces the best when the best is too small and the
     * candidate is larger, or when the candidate is closer in absolute terms. A larger best is
     * never swapped for a smaller candidate. For a 300-wide view with widths 200, 400 and 800, the
     * result is 400.
     */
    private URL URLForSize() {
    	
    	Size bestFit = new Size(0, 0);
    	ArrayList<Size> sizes = imageDimensions;
    	
    	for (int i = 0; i < sizes.size(); i++) {
    		Size dimension = sizes.get(i);
    		float excess, bestFitExcess;
    		float scale = 1f;

    		if (dimension.width > dimension.height) {
                excess = (dimension.width - (getWidth() * scale));
                bestFitExcess = (bestFit.width - (getWidth() * scale));
    		} else {
                excess = (dimension.height - (getHeight() * scale));
                bestFitExcess = (bestFit.height - (getHeight() * scale));
    		}

	    	if ((bestFitExcess < 0 && excess > 0) || Math.abs(bestFitExcess) > Math.abs(excess)) {
	    		if (!(bestFitExcess > 0 && excess < 0)) {
	    			bestFit = dimension; 
	    		}
	    	}
    	}	

    	int bestFitIdx = imageDimensions.indexOf(bestFit);
        // If no entry was picked, the 0x0 start value is not in the list and indexOf gives -1.
        // That case, and an index beyond the URL list, both fall back to the first URL.
        if(bestFitIdx < 0 || bestFitIdx >= imageUrls.size() ) {
            bestFitIdx = 0;
        }

        return imageUrls.get(bestFitIdx);
    }
        
    private void layoutSubviews() {
        updateImage();
    }

    private void updateImage() {

        // The progress view is hidden again only once a bitmap decodes.
        activityIndicator.setVisibility(View.VISIBLE);

        URL urlForImage = URLForSize();
        if(urlForImage != null){
            PromoSlotsManager.sharedInstance().fetchDataForURL(urlForImage,
                    new RunnableWith<byte[]>() {
                        @Override
                        public void run(byte[] argument) {
                            if(argument != null) {
                                Bitmap image = BitmapUtils.decodeByteArray(argument);
                                if (image != null) {
                                    imageView.setImageBitmap(image);
                                    imageView.animate().alpha(1.0f).setDuration(300);
                                    activityIndicator.setVisibility(View.GONE);
                                }
                            } else {
                                // Retries after 20 and then 40. The method is named by a string
                                // here, so renaming updateImage means changing this string too.
                                imageDownloadAttempts++;
                                if(imageDownloadAttempts <= 2)
                                    Dispatch.performSelectorAfterDelay(PromoSlot.this, "updateImage",
                                            null, 20 * imageDownloadAttempts);
                            }
                        }
                    });
        }
    }

	/* ------------------------------------------------------------------------------------------ *
	 * Getter/Setters
	 * ------------------------------------------------------------------------------------------ */

	public String identifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String placement() {
		return placement;
	}
    
	public ArrayList<String> filterKeys() {
		return filterKeys;
	}
	
    
    public java.util.ArrayList<URL> imageUrls() {
		return imageUrls;
	}

	public void setPlacement(String placement) {
		this.placement = placement;
	}
	
    public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
	}

	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
	}

	public URL link() {
		return link;
	}

	public void setLink(URL link) {
		this.link = link;
	}

	public PromoSlotTypes type() {
		return type;
	}

	public void setType(PromoSlotTypes type) {
		this.type = type;
	}

	/**
	 * Must line up index for index with setImageDimensions.
	 */
	public void setImageUrls(java.util.ArrayList<URL> imageUrls) {
		this.imageUrls = imageUrls;
	}

	/**
	 * The first entry also sets the aspect ratio used by promoHeightForWidth and
	 * promoWidthForHeight.
	 */
	public void setImageDimensions(java.util.ArrayList<Size> imageDimensions) {
		this.imageDimensions = imageDimensions;
	}


	public int spacing() {
		return spacing;
	}
	
	public int layoutWidth() {
		return layoutWidth;
	}
	
	public int layoutHeight() {
		return layoutHeight;
	}
}
