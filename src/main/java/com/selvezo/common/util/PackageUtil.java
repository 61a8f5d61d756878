package com.selvezo.common.util;

/**
 * Package helpers; BaseUtil.init supplies the context.
 */
public class PackageUtil extends BaseUtil {
}
