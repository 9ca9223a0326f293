/*
 * Holds a company's name, id and url, each set once by the constructor and exposed only through
 * getters; being Serializable lets it go into Intent extras.
 */
package solutions.tally.gettallydata;

import java.io.Serializable;

public class CompanyInfo implements Serializable {
  private String name;
  private String id;
  private String url;

  public CompanyInfo(String name, String id, String url) {
    this.name = name;
    this.id = id;
    this.url = url;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
