// Stand-in for the Parse.ly Android tracker's page metadata type
// (com.parsely.parselyandroid.ParselyMetadata), which no registry serves here. The app only
// passes null for it.
package com.parsely.parselyandroid;

public class ParselyMetadata {
}
