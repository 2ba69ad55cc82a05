/*
 * Plain holder for a scan's result code and text; its setters check nothing, and unset fields stay
 * 0 and null.
 */
package com.gizwits.scanlibrary.zxing.bean;

/**
 * 扫码结果：结果码和结果文字
 */
public class ScanResult {

    private int resultCode;
    private String result;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
