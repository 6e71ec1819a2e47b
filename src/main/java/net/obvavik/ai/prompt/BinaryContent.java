package net.obvavik.ai.prompt;

import java.util.Base64;

public abstract class BinaryContent implements Content {

  @Override
  public String getText() {
    return Base64.getEncoder().encodeToString(this.getBytes());
  }
}
