/*
 * Stand-in for google-http-client's JsonParser as obfuscated in the app (bmi; in package unnamed with the
 * decompiled JsonCodec): a parser.
 */
package unnamed;

public abstract class bmi {
}
