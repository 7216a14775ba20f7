/*
 * Kinds of in-app product; INAPP is the only one.
 */
package net.belnetec.androidsdk.inapp;

public enum ProductType {
    INAPP
}
