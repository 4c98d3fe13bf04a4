/*
 * Empty class with no fields, methods or state of its own.
 */
package com.gallevo.t768.rgbfanctrl;

public class MusicList {
}
