/*
 * Declares an empty class with no members.
 */
package com.melsavex.share.common;

public class Constant {
}
