package com.telvoro.sdk.admob;

public final class R {
  private R() {}
}
