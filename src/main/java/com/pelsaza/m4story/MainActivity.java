/*
 * Plain edition activity; all its behaviour comes from ActivityBase.
 */
package com.pelsaza.m4story;

import com.pelsaza.common.ActivityBase;

public class MainActivity extends ActivityBase {
}
