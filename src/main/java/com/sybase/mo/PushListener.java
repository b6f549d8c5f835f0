package com.sybase.mo;

/**
 * The push-port listener thread made by MessagingClientLib. On Android push notifications come
 * in through GCMReceiver instead, so this thread is never started there and does nothing.
 */
class PushListener extends Thread
{
}
