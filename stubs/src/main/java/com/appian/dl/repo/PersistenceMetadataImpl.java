// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo;

/** Persistence metadata, built. */
public final class PersistenceMetadataImpl implements PersistenceMetadata {
  private final String idPropertyName;
  private final Long ttlMsBeforeDeletion;

  private PersistenceMetadataImpl(Builder builder) {
    this.idPropertyName = builder.idPropertyName;
    this.ttlMsBeforeDeletion = builder.ttlMsBeforeDeletion;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String getIdPropertyName() {
    return idPropertyName;
  }

  @Override
  public Long getTtlMsBeforeDeletion() {
    return ttlMsBeforeDeletion;
  }

  public static final class Builder {
    private String idPropertyName;
    private Long ttlMsBeforeDeletion;

    private Builder() {
    }

    public Builder idPropertyName(String idPropertyName) {
      this.idPropertyName = idPropertyName;
      return this;
    }

    public Builder ttlMsBeforeDeletion(long ttlMsBeforeDeletion) {
      this.ttlMsBeforeDeletion = ttlMsBeforeDeletion;
      return this;
    }

    public PersistenceMetadata build() {
      return new PersistenceMetadataImpl(this);
    }
  }
}
