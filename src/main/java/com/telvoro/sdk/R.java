package com.telvoro.sdk;

public final class R {
  private R() {}
}
