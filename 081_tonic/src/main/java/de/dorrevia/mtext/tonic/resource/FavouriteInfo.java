package de.dorrevia.mtext.tonic.resource;

/**
 * A stored favourite: its name and its content (the serialized favourite data).
 */
public class FavouriteInfo {

  private final String mName;
  private final String mData;

  public FavouriteInfo(String name, String data) {
    mName = name;
    mData = data;
  }

  public String getName() {
    return mName;
  }

  public String getData() {
    return mData;
  }
}
