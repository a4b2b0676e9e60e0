package com.telvoro.sdk.core

/** The user's answer to the consent form; UNKNOWN until asked. */
enum class ConsentStatus { UNKNOWN, GRANTED, DENIED }
