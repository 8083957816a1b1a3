/*
 * Holds a title, icon and launch Intent as public fields.
 */
package cn.dorreza.library.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * 裁切的类
 */
public class CropOption{
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
