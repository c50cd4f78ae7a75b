// Stand-in for Android-Image-Cropper's CropImageView, whose Guidelines the crop calls name (the stand-in draws no guidelines)
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { ON }
}
