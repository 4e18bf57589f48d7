package com.evvofen.writer.internal.panel.interests;

/**
 * An action attached to an interest (IntersetObject.actions); nothing reads its content yet.
 */
public class InterestActionObject {
}
