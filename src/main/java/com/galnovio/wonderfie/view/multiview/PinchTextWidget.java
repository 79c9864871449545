/*
 * Shows a string in a chosen color, size and font as a PinchWidget, sizing its frame from the
 * measured text and wrapping the text at the view width. Setting the text, size or font measures
 * again through initPaints, which then rebuilds the frame with setTransform at the current pivot,
 * scale and rotation. draw uses the same paint and the stored frame. The text fields are parcelled
 * after the base widget's fields, and the typeface is rebuilt from the font name when read back.
 */
package com.galnovio.wonderfie.view.multiview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

import java.io.File;

public class PinchTextWidget extends PinchWidget {

	private String text;
	private int textColor;
	private String fontName;
	private float textSize;
	
	private float textWidth;
    private float textHeight;
	private TextPaint textPaint;
	private Typeface typeface;
	
	public PinchTextWidget(String text) {
		// Color and size are set before setText, because setText runs initPaints, which creates
		// the paint with this color and measures at this size.
		this.selectedColor = Color.WHITE;//default is white
		this.textColor = Color.WHITE;//default is white
		this.textSize = 20;//default is 20
		setText(text);
	}
	
	@Override
	protected final boolean setTransform(float pivotX, float pivotY, float scaleX, float scaleY, float rotation) {
		// The width is scaled by scaleX before the wrap test; the height starts as one line and is
		// scaled by scaleY at the end.
		float tWidth = textWidth * scaleX;
		float tHeight = textHeight;
		if(tWidth > viewWidth)
		{
            // text wraps at the view width, so the frame grows by whole lines
            int lineCount = (int) (tWidth % viewWidth == 0 ? tWidth / viewWidth : tWidth
					/ viewWidth + 1);
			// The count rounds up: with viewWidth 200, a scaled width of 300 gives 1.5 + 1 = 2.5,
			// cut to 2; an exact 400 gives 2; 500 gives 3.
			tHeight = textHeight * lineCount;
			tWidth = viewWidth / 2;
		}
		else {
			tWidth = textWidth / 2.0F * scaleX;
		}
		// Both branches leave half extents, so the frame is centred on the pivot.
		tHeight = tHeight / 2.0F * scaleY;
		
		float left = pivotX - tWidth;
		float top = pivotY - tHeight;
		float right = pivotX + tWidth;
		float bottom = pivotY + tHeight;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		// Only scaleX is kept as the widget's scale; scaleY changes the frame height alone.
		this.scale = scaleX;
		this.rotation = rotation;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		return true;
	}
	
	// draw the text, with selection rectangle and icons when selected
	@Override
	public final void draw(Canvas canvas) {
		applyCanvasTransform(canvas);
		if(selected)
		{
			Rect rect = new Rect((int) left, (int) top, (int) right, (int) bottom);
			// The outline reuses textPaint in stroke style, which is why the color and style are
			// set back before the text is drawn.
			textPaint.setColor(selectedColor);
			textPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(rect, textPaint);
			
			drawCornerIcon(canvas);
			drawScaleIcon(canvas);
		}
		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		// The drawn size grows with the widget scale, while initPaints measures at the unscaled
		// size.
		textPaint.setTextSize(textSize * scale);

		// The text starts 5 dp inside the frame's top-left corner, half of the 10 dp added to each
		// measure in initPaints.
		int position = CommonUtils.dpToPx(WFApp.getInstance(), 5.0F);
		canvas.translate((int) left + position, (int) top + position);

		// Wrapping at viewWidth matches the width setTransform uses to count lines; the layout is
		// rebuilt on every draw.
		StaticLayout layout = new StaticLayout(text, textPaint, viewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		layout.draw(canvas);
		canvas.restore();
	}
	
	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
		initPaints();
	}

	public final int getTextColor() {
		return textColor;
	}

	public final void setTextColor(int textColor) {
		// The color is read only in draw, so no new measure is needed; it shows at the next
		// redraw.
		this.textColor = textColor;
	}

	public final String getFontName() {
		return fontName;
	}

	public final void setFontName(String fontName) {
		this.fontName = fontName;
		try {
			// An existing file path is loaded directly; any other name is looked up under fonts/
			// in the assets, with .ttf added when missing. Any exception falls back to the default
			// typeface.
			if (!TextUtils.isEmpty(fontName)) {
				File fontFile = new File(fontName);
				// Font in font directory
				if (fontFile.exists()) {
					typeface = Typeface.createFromFile(fontName);
					// Font in Assets
                } else {
                    String font_name = fontName;
                    if (!font_name.endsWith(".ttf")) {
                        font_name += ".ttf";
                    }
                    typeface = Typeface.createFromAsset(WFApp.getInstance().getAssets(), "fonts/" + font_name);
                }
			} else {
				typeface = null;
			}
		} catch (Exception e) {
			typeface = null;
			e.printStackTrace();
		}
		if (typeface != null) {
			textPaint.setTypeface(typeface);
		} else {
			textPaint.setTypeface(Typeface.DEFAULT);
		}
		initPaints();
	}
	
	public final void setTextSize(float textSize) {
		this.textSize = textSize;
		initPaints();
	}

	public final float getTextSize() {
		return textSize;
	}
	
	private void initPaints() {
		// The paint is created once; later calls only update its text size and the measures.
		if (textPaint == null) {
			textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(textColor);
			int strokeWidth = CommonUtils.dpToPx(WFApp.getInstance(), 2.0F);
			textPaint.setStrokeWidth(strokeWidth);
		}
		textPaint.setTextSize(textSize);
        textHeight = CommonUtils.getTextHeight(textPaint) + CommonUtils.dpToPx(WFApp.getInstance(), 10.0F);
        textWidth = CommonUtils.getTextWidth(textPaint, text) + CommonUtils.dpToPx(WFApp.getInstance(), 10.0F);
        // Rebuilding the frame at the current pivot, scale and rotation keeps the widget in place
        // while its size follows the new text.
        setTransform(pivotX, pivotY, scale, scale, rotation);
    }

    
    /*
     * Parcelable
     */
    public PinchTextWidget(Parcel in) {
        // readFromParcel fills the fields first; setText then creates the paint, which setFontName
        // needs to set the typeface.
        readFromParcel(in);
        setText(text);
        setFontName(fontName);
    }

    public static final Parcelable.Creator<PinchTextWidget> CREATOR
            = new Parcelable.Creator<PinchTextWidget>() {
        public PinchTextWidget createFromParcel(Parcel in) {
            return new PinchTextWidget(in);
        }

        public PinchTextWidget[] newArray(int size) {
            return new PinchTextWidget[size];
        }
    };

    @Override
    public final void readFromParcel(Parcel in) {
        // Fields are read in the same order writeToParcel writes them, after the base widget's own
        // fields.
        super.readFromParcel(in);

        text = in.readString();
        textColor = in.readInt();
        fontName = in.readString();
        textSize = in.readFloat();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(textColor);
        dest.writeString(fontName);
        dest.writeFloat(textSize);
    }
}
