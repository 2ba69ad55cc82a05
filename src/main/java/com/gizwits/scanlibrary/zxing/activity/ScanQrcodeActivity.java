/*
 * Runs a camera QR scan and reports the outcome through the activity result. onCreate first
 * requests camera permission, then builds the UI from string extras, then wires the listeners. A
 * code arrives by one of two routes. ZxingManager delivers a camera decode to OnResult, or the
 * photo picker returns an image that DecodeImageUtil decodes in takeSuccess. Every exit, including
 * denial and back, wraps a code and text in a ScanResult and serializes it with getScanResult
 * before finishing. The lifecycle callbacks forward to the same ZxingManager instance created in
 * initUI.
 */
package com.gizwits.scanlibrary.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gizwits.scanlibrary.R;
import com.gizwits.scanlibrary.zxing.ZxingManager;
import com.gizwits.scanlibrary.zxing.bean.ScanResult;
import com.gizwits.scanlibrary.zxing.camera.CameraManager;
import com.gizwits.scanlibrary.zxing.decoding.DecodeImageUtil;
import com.gizwits.scanlibrary.zxing.util.ChangeDrawableColor;
import com.gizwits.scanlibrary.zxing.util.UIUtils;
import com.gizwits.scanlibrary.zxing.view.FinderViewInitListener;
import com.gizwits.scanlibrary.zxing.view.ViewfinderView;
import com.google.zxing.Result;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner screen configured through string intent extras. It always finishes with a JSON string
 * under KEY_SCAN_RESULT. The resultCode is 1 with the decoded text, 2 when decoding fails or gives
 * empty text (blank text, from the camera), 3 on cancel and 4 when camera permission is denied.
 * Only code 1 is returned with RESULT_OK (-1); every other outcome uses RESULT_CANCELED (0). It
 * extends TakePhotoActivity so a code can also be read from a picked image.
 */
public class ScanQrcodeActivity extends TakePhotoActivity {

    /**
     * Request code that onRequestPermissionsResult matches, so only the camera request sent by
     * checkPermisssion is handled here.
     */
    private static final int PERMISSION_CODE = 100;
    /**
     * Every exit path stores the JSON string built by getScanResult under this key.
     */
    public static final String KEY_SCAN_RESULT = "SCAN_RESULT";
    private SurfaceView preview_view;
    private ViewfinderView viewfinderView;
    private ZxingManager mZxingManager;
    private ImageView iv;
    /**
     * Taken from the preview surface in initUI and handed to CameraManager.openDriver whenever the
     * flashlight is toggled.
     */
    private SurfaceHolder surfaceHolder;
    private Button btn_select_photo;
    /**
     * Built only once the finder rectangle is known, inside the FinderViewInitListener callback.
     */
    private AnimationSet animationSet;
    private ImageView iv_left;
    private TextView tv_title;

    private ImageView tv_light;
    private RelativeLayout ll_light;


    /**
     * All configuration extras are read as strings, including colors, numbers and the
     * "true"/"false" switches.
     */
    public static final String KEY_BASE_COLOR = "baseColor";
    public static final String KEY_NAV_COLOR = "barColor";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIBE = "describe";
    public static final String KEY_BORDER_COLOR = "borderColor";
    public static final String KEY_BORDER_SCALE = "borderScale";
    public static final String KEY_DESCRIBE_COLOR = "describeColor";
    public static final String KEY_FLASH_LIGHT_ENABLE = "flashlightEnable";
    public static final String KEY_DESCRIBE_FONT_SIZE = "describeFontSize";
    public static final String KEY_DESCRIBE_LINE_SPACING = "describeLineSpacing";
    public static final String KEY_CHOOSE_PHOTO_ENABLE = "choosePhotoEnable";
    public static final String KEY_CHOOSE_PHOTO_BUTTON_COLOR = "choosePhotoBtnColor";
    public static final String KEY_CHOOSE_PHOTO_BUTTON_TITLE = "choosePhotoBtnTitle";
    /**
     * Defaults to 0.5. KEY_BORDER_SCALE overrides it, with values above 1 clamped to 1 and values
     * at or below 0 reset to 0.5: "1.5" gives 1, "-2" gives 0.5, "0.7" stays 0.7.
     */
    private float scale = 0.5f;

    /**
     * A cancelled pick sets no result and does not finish, so the user stays on the scanner.
     */
    @Override
    public void takeCancel() {
        super.takeCancel();
    }


    /**
     * A failed pick is also left to the parent class, and the activity stays open with no result
     * set.
     */
    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    /**
     * Decodes the picked file from its original path. When getImage returns null nothing happens
     * and the activity stays open.
     */
    @Override
    public void takeSuccess(TResult tResult) {
        super.takeSuccess(tResult);
        TImage tImage = tResult.getImage();
        if (tImage != null) {
            Result r = DecodeImageUtil.scanningImage(tImage.getOriginalPath());
            Intent intent = new Intent();
            int resultCode = RESULT_CANCELED;
            ScanResult scanResult = new ScanResult();
            // A null decode means no code was found in the image, so code 2 is returned.
            if (r == null) {
                Log.e("devtag", "r is null");
                scanResult.setResultCode(2);
                scanResult.setResult("解析失败");
                resultCode = RESULT_CANCELED;
            } else {
                Log.e("devtag", "r:" + r.getText());
                // Unlike the camera path, this text is not trimmed first, so whitespace-only text
                // counts as a success here.
                if (TextUtils.isEmpty(r.getText())) {
                    scanResult.setResultCode(2);
                    scanResult.setResult("扫码失败");
                    resultCode = RESULT_CANCELED;
                } else {
                    scanResult.setResultCode(1);
                    scanResult.setResult(r.getText());
                    resultCode = RESULT_OK;
                }
            }
            intent.putExtra(KEY_SCAN_RESULT, getScanResult(scanResult));
            setResult(resultCode, intent);
            finish();
        }
    }

    /**
     * A runtime request is made only above API 22; on older versions the manifest grant is
     * assumed. The request is asynchronous and its answer arrives in onRequestPermissionsResult.
     */
    public void checkPermisssion() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CODE);
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE) {
            // An empty grantResults array, as from an interrupted request, falls through to the
            // denial branch and returns code 4.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The activity's own onResume has already called mZxingManager.onResume before the
                // user answered, so it is called again once access is granted.
                mZxingManager.onResume();
            } else {
                ScanResult pr = new ScanResult();
                pr.setResultCode(4);
                pr.setResult("No camera permission");
                Intent intent = new Intent();
                intent.putExtra(KEY_SCAN_RESULT, getScanResult(pr));
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    }


    /**
     * initUI must run before initEvent, because initEvent uses the views and mZxingManager that
     * initUI assigns.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermisssion();
        initUI();
        initEvent();
    }

    private void initUI() {
        setContentView(R.layout.activity_scan_qrcode);
        iv = findViewById(R.id.iv);
        iv_left = findViewById(R.id.iv_left);
        tv_title = findViewById(R.id.tv_title);
        preview_view = findViewById(R.id.preview_view);
        btn_select_photo = findViewById(R.id.btn_select_photo);
        viewfinderView = findViewById(R.id.viewfinderview);

        tv_light = findViewById(R.id.tv_light);
        ll_light = findViewById(R.id.ll_light);

        LinearLayout ll_top = findViewById(R.id.ll_top);
        mZxingManager = new ZxingManager(this, viewfinderView, preview_view);
        viewfinderView.setType(2);
        mZxingManager.onCreate();
        surfaceHolder = preview_view.getHolder();
        // Called with the finder rectangle's bounds. The scan-line image gets the rectangle's
        // width and then slides inside it.
        viewfinderView.setFinderViewInitListener(new FinderViewInitListener(){

            @Override
            public void initComplete(float left, float right, float top, float bottom) {
                animationSet = new AnimationSet(false);
                iv.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                layoutParams.width = (int) (right - left);
                iv.setLayoutParams(layoutParams);

                // Moves the line from top to bottom at a fixed x in 1500 ms, then reverses,
                // forever. With top 300 and bottom 800 it travels 500 px down and back.
                Animation verticalAnimation = new TranslateAnimation(left, left, top, bottom);
                verticalAnimation.setDuration(1500);
                verticalAnimation.setRepeatCount(Animation.INFINITE);
                verticalAnimation.setRepeatMode(Animation.REVERSE);

                animationSet.addAnimation(verticalAnimation);
                iv.startAnimation(animationSet);
                // Puts the flashlight row so its icon's bottom meets the frame bottom. With bottom
                // 800 and an icon 60 px tall, the top margin is 740.
                if (ll_light.getVisibility() == View.VISIBLE) {
                    RelativeLayout.LayoutParams lllp = (RelativeLayout.LayoutParams) ll_light.getLayoutParams();
                    lllp.setMargins(0, (int) (bottom - tv_light.getMeasuredHeight()), 0, 0);
                }
            }
        });

        Intent intent = getIntent();
        String strBaseColor = intent.getStringExtra(KEY_BASE_COLOR);
        // The resource color is the fallback, and KEY_BASE_COLOR replaces it. The result then
        // serves as the default for the nav bar, border, description text and photo button.
        int baseColor = getResources().getColor(R.color.text_cyan);
        if (strBaseColor != null && !"".equals(strBaseColor)) {
            baseColor = ChangeDrawableColor.parseStrColor(strBaseColor);
        }

        String title = intent.getStringExtra(KEY_TITLE);
        if (title != null && !"".equals(title)) {
            tv_title.setText(title);
        }

        String color = intent.getStringExtra(KEY_NAV_COLOR);
        if (color != null && !"".equals(color)) {
            ll_top.setBackgroundColor(ChangeDrawableColor.parseStrColor(color));
        } else {
            ll_top.setBackgroundColor(baseColor);
        }

        String descripe = intent.getStringExtra(KEY_DESCRIBE);
        if (descripe != null && !"".equals(descripe)) {
            // Each newline starts a new prompt line, so "a\nb" shows two lines.
            String[] split = descripe.split("\n");
            viewfinderView.setPromptText(split);
        }

        // One border color tints three things together: the scan-line image, the finder corners
        // and the flashlight icon.
        String strBorderColor = intent.getStringExtra(KEY_BORDER_COLOR);
        if (strBorderColor != null && !"".equals(strBorderColor)) {
            int borderColor = ChangeDrawableColor.parseStrColor(strBorderColor);
            changeDrawableColor(borderColor);
            viewfinderView.setCornerColor(borderColor);
            changeFlashLightDrawableColor(borderColor);
        }
        else
        {
            changeDrawableColor(baseColor);
            viewfinderView.setCornerColor(baseColor);
            changeFlashLightDrawableColor(baseColor);
        }

        String strDescibeColor = intent.getStringExtra(KEY_DESCRIBE_COLOR);
        if (strDescibeColor != null && !"".equals(strDescibeColor)) {
            viewfinderView.setDescribeColor(ChangeDrawableColor.parseStrColor(strDescibeColor));
        } else {
            viewfinderView.setDescribeColor(baseColor);
        }

        // Integer.valueOf and Float.valueOf throw on non-numeric text, so sizes must be whole
        // numbers. A value such as "16.5" for font size lands in the catch below.
        try {
            String strFlashLightEnable = intent.getStringExtra(KEY_FLASH_LIGHT_ENABLE);
            // Only "true", in any letter case, shows the flashlight control; any other value or an
            // absent extra hides it.
            if (!TextUtils.isEmpty(strFlashLightEnable) && strFlashLightEnable.equalsIgnoreCase("true")) {
                ll_light.setVisibility(View.VISIBLE);
                Log.e("devtag", "VISIBLE");
            } else {
                ll_light.setVisibility(View.GONE);
            }

            String strDescribeFontSize = intent.getStringExtra(KEY_DESCRIBE_FONT_SIZE);
            if (TextUtils.isEmpty(strDescribeFontSize)) {
                // Font size and line spacing are given in dp and converted to pixels, defaulting
                // to 16 dp and 3 dp.
                viewfinderView.setDescribeFontSize(UIUtils.dip2px(this, 16.0f));
            } else {
                viewfinderView.setDescribeFontSize(UIUtils.dip2px(this, Integer.valueOf(strDescribeFontSize)));
            }

            String strDescribeLineSpacing = intent.getStringExtra(KEY_DESCRIBE_LINE_SPACING);
            if (TextUtils.isEmpty(strDescribeLineSpacing)) {
                viewfinderView.setDescribleLineSpacing(UIUtils.dip2px(this, 3.0f));
            } else {
                viewfinderView.setDescribleLineSpacing(UIUtils.dip2px(this, Integer.valueOf(strDescribeLineSpacing)));
            }

            String strScale = intent.getStringExtra(KEY_BORDER_SCALE);
            if (strScale != null && !"".equals(strScale)) {
                scale = Float.valueOf(strScale);
                if(scale>1f){
                    scale=1f;
                }else if(scale<=0){
                    scale=0.5f;
                }
            }
            viewfinderView.setScale(scale);

            String strBtnEnable = intent.getStringExtra(KEY_CHOOSE_PHOTO_ENABLE);
            boolean btnEnable = false;
            // As with the flashlight, only a case-insensitive "true" shows the photo button.
            if (!TextUtils.isEmpty(strBtnEnable) && "true".equalsIgnoreCase(strBtnEnable)) {
                btnEnable = true;
            }

            if (btnEnable) {
                btn_select_photo.setVisibility(View.VISIBLE);

                String photoBtnColor = intent.getStringExtra(KEY_CHOOSE_PHOTO_BUTTON_COLOR);
                if (photoBtnColor != null && !"".equals(photoBtnColor)) {
                    changeSelectButtonDrawableColor(ChangeDrawableColor.parseStrColor(photoBtnColor));
                } else {
                    changeSelectButtonDrawableColor(baseColor);
                }

                String btnText = intent.getStringExtra(KEY_CHOOSE_PHOTO_BUTTON_TITLE);
                if (btnText != null && !"".equals(btnText)) {
                    btn_select_photo.setText(btnText);
                }
            } else {
                btn_select_photo.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            // Resets the font size and line spacing to their defaults, then repeats the
            // photo-button setup. Steps after the failing parse in the try block were skipped.
            viewfinderView.setDescribeFontSize(UIUtils.dip2px(this, 16.0f));
            viewfinderView.setDescribleLineSpacing(UIUtils.dip2px(this, 3.0f));

            String strBtnEnable = intent.getStringExtra(KEY_CHOOSE_PHOTO_ENABLE);
            boolean btnEnable = false;
            if (!TextUtils.isEmpty(strBtnEnable) && "true".equalsIgnoreCase(strBtnEnable)) {
                btnEnable = true;
            }

            if (btnEnable) {
                btn_select_photo.setVisibility(View.VISIBLE);
                String photoBtnColor = intent.getStringExtra(KEY_CHOOSE_PHOTO_BUTTON_COLOR);
                if (photoBtnColor != null && !"".equals(photoBtnColor)) {
                    changeSelectButtonDrawableColor(ChangeDrawableColor.parseStrColor(photoBtnColor));
                } else {
                    changeSelectButtonDrawableColor(baseColor);
                }

                String btnText = intent.getStringExtra(KEY_CHOOSE_PHOTO_BUTTON_TITLE);
                if (btnText != null && !"".equals(btnText)) {
                    btn_select_photo.setText(btnText);
                }
            } else {
                btn_select_photo.setVisibility(View.GONE);
            }
        }


    }

    private void initEvent() {
        tv_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state is the record of whether the light is on. It drives
                // controlLight here and is resynced from CameraManager in onResume.
                tv_light.setSelected(!tv_light.isSelected());
                controlLight(tv_light.isSelected());
            }
        });
        mZxingManager.setOnResultListener(new ZxingManager.OnResultListener() {
            @Override
            public void OnResult(Result result, Bitmap barcode) {
                // Decoding is paused first so the scanner stops before the result is returned and
                // the activity finishes.
                mZxingManager.onPause();
                // The trimmed text decides only emptiness, and the untrimmed text is returned, so
                // "  abc " comes back as "  abc ".
                String text = result.getText().trim();
                int resultCode = RESULT_CANCELED;
                Intent intent = new Intent();
                ScanResult scanResult = new ScanResult();
                if (TextUtils.isEmpty(text)) {
                    scanResult.setResultCode(2);
                    scanResult.setResult("扫码失败");
                    resultCode = RESULT_CANCELED;
                } else {
                    scanResult.setResultCode(1);
                    scanResult.setResult(result.getText());
                    resultCode = RESULT_OK;
                }
                intent.putExtra(KEY_SCAN_RESULT, getScanResult(scanResult));
                setResult(resultCode, intent);
                finish();
            }
        });
        btn_select_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is paused before the picker opens. The limit of one image means
                // takeSuccess gets a single TImage.
                mZxingManager.onPause();
                getTakePhoto().onPickMultiple(1);
            }
        });
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the back arrow also reports code 3.
                onBackPressed();
            }
        });

    }

    /**
     * super is not called; this method sets the cancel result and finishes by itself.
     */
    @Override
    public void onBackPressed() {
        ScanResult scanResult = new ScanResult();
        scanResult.setResultCode(3);
        scanResult.setResult("cancel");
        Intent intent = new Intent();
        intent.putExtra(KEY_SCAN_RESULT, getScanResult(scanResult));
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * 根据扫码结果（code），返回json的字符串
     *
     * @param scanResult 扫码结果
     */
    private String getScanResult(ScanResult scanResult) {
        // Builds an object with the keys "result" and "resultCode", for example
        // {"result":"cancel","resultCode":3}. If a put throws, the partly filled object is still
        // returned.
        JSONObject json = new JSONObject();
        try {
            json.put("result", scanResult.getResult());
            json.put("resultCode", scanResult.getResultCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("devtag", "scan json:" + json.toString());
        return json.toString();
    }

    /**
     * 打开/关闭闪光灯
     */
    private void controlLight(boolean isTurnOn) {
        try {
            // Gets the Camera through the CameraManager singleton using the preview holder, then
            // switches the light via its parameters. Any exception is only printed, so the icon
            // state can differ from the lamp until onResume resyncs it.
            Camera camera = CameraManager.get().openDriver(surfaceHolder);
            Camera.Parameters parameters = camera.getParameters();
            if (isTurnOn) {
                CameraManager.get().turnOn(parameters);
            } else {
                CameraManager.get().turnOff(parameters);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setDefaultParams() {
    }

    /**
     * A null drawable leaves the view unchanged. Otherwise the drawable is replaced by a copy
     * tinted with a single color for all states.
     */
    private void changeFlashLightDrawableColor(int color) {
        Drawable menuIcon = tv_light.getDrawable();
        if (menuIcon != null) {
            menuIcon = ChangeDrawableColor.tintDrawable(menuIcon, ColorStateList.valueOf(color));
            tv_light.setImageDrawable(menuIcon);
        }
    }

    private void changeDrawableColor(int color) {
        Drawable menuIcon = iv.getDrawable();
        if (menuIcon != null) {
            menuIcon = ChangeDrawableColor.tintDrawable(menuIcon, ColorStateList.valueOf(color));
            iv.setImageDrawable(menuIcon);
        }
    }

    /**
     * This tints the button's background rather than an image, and keeps the same null check as
     * the other tint helpers.
     */
    private void changeSelectButtonDrawableColor(int color) {
        Drawable menuIcon = btn_select_photo.getBackground();
        if (menuIcon != null) {
            menuIcon = ChangeDrawableColor.tintDrawable(menuIcon, ColorStateList.valueOf(color));
            btn_select_photo.setBackground(menuIcon);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts scanning each time the activity returns to the foreground, including after the
        // photo picker.
        mZxingManager.onResume();
        if (CameraManager.get() != null && tv_light != null) {
            // Syncs the icon's selected state with the actual flash state, since the light may
            // have changed while the activity was away.
            tv_light.setSelected(CameraManager.get().isFlashLightOn());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops camera decoding whenever the activity leaves the foreground.
        mZxingManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the manager and clears the scan line's infinitely repeating animation.
        mZxingManager.onDestroy();
        iv.clearAnimation();
    }
}
