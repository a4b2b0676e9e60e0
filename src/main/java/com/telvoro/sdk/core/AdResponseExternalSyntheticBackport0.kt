/*
 * Declares an empty public class with no members or behavior.
 */
package com.telvoro.sdk.core

public /* synthetic */ class `AdResponse$$ExternalSyntheticBackport0` {
}
