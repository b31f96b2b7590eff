/*
 * Declares an empty class with no fields or methods.
 */
package com.example.MobilePhotokx.controltool;

public class CircleImageView {
}
