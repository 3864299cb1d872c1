// Stand-in for the outer class of the Plaid Link SDK's Channel.Message.SDKResult, which LinkCallbacks.kt uses (see pom.xml).
package com.plaid.internal.core.protos.link.channel;

public class Channel {
    public static class Message {
        public static class SDKResult {}
    }
}
