/*
 * Stand-in for google-http-client's JsonGenerator as obfuscated in the app (bmg; in package unnamed with the
 * decompiled JsonCodec): a generator.
 */
package unnamed;

public abstract class bmg {
}
