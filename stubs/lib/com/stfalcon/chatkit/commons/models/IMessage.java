// Stand-in for ChatKit's IMessage (com.stfalcon.chatkit.commons.models). Java, so that the app can
// read message.text on its Kotlin implementation as a getter property.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
