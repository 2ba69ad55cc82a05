/*
 * Stand-in for the TakePhoto photo-picking library, which no registry here serves: what a pick
 * gave.
 */
package com.jph.takephoto.model;

public class TResult {

    private final TImage image;

    public TResult(TImage image) {
        this.image = image;
    }

    public TImage getImage() {
        return image;
    }
}
