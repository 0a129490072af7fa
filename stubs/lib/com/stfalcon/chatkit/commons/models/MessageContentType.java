// Stand-in for ChatKit's MessageContentType (com.stfalcon.chatkit.commons.models): marks a message
// that may be shown with a holder registered through MessageHolders.registerContentType.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
}
