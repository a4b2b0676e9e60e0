package com.telvoro.sample;

public final class R {
  private R() {}
}
