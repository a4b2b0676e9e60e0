package com.telvoro.sdk.core
