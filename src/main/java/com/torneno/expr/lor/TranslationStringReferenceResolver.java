/*
 * Turns stored-form strings and domain-tagged ids into translation string or translation variable
 * references, or null when neither applies. Both entry points consult the feature toggle, and the
 * resulting references share the injected data supplier. The metrics observer is optional: each
 * timing call is guarded by a null check. getUuidFromSegments breaks an id key into segment UUIDs,
 * and the number of segments decides which kind of reference resolveFromIdForm builds.
 */
package com.torneno.expr.lor;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.localization.LiteralTranslationStringReference;
import com.torneno.core.localization.LiteralTranslationVariableReference;
import com.torneno.expr.lor.metrics.TranslationStringLiteralObjectReferenceMetricsObserver;
import com.torneno.expr.lor.supplier.TranslationStringDataSupplier;

import java.util.Arrays;

import static com.torneno.core.expr.monitoring.ExpressionsMonitor.elapsedInSecondsSinceNanoStart;
import static com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory.getUuidFromSegment;
import static com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory.parseLiteralObjectReferenceIntoSegments;
import static com.torneno.core.expr.tree.LiteralObjectReference.TRANSLATION_STRING_PREFIX;
import static com.torneno.core.expr.tree.LiteralObjectReference.TRANSLATION_VARIABLE_PREFIX;

public class TranslationStringReferenceResolver implements LiteralObjectReferenceResolver {
  private final TranslationSetFeatureToggle featureToggle;
  private final TranslationStringDataSupplier translationStringDataSupplier;
  private final TranslationStringLiteralObjectReferenceMetricsObserver translationStringLiteralObjectReferenceMetricsObserver;

  public TranslationStringReferenceResolver(
      TranslationSetFeatureToggle featureToggle,
      TranslationStringDataSupplier translationStringDataSupplier,
      TranslationStringLiteralObjectReferenceMetricsObserver translationStringLiteralObjectReferenceMetricsObserver
  ) {
    this.featureToggle = featureToggle;
    this.translationStringDataSupplier = translationStringDataSupplier;
    this.translationStringLiteralObjectReferenceMetricsObserver = translationStringLiteralObjectReferenceMetricsObserver;
  }

  @Override
  public LiteralObjectReference resolveFromStoredForm(final TokenText source, final String storedForm) {
    // A string prefix is honoured only while the toggle is enabled; otherwise the stored form
    // falls through to the variable-prefix check.
    if (featureToggle.isEnabled() && storedForm.startsWith(TRANSLATION_STRING_PREFIX)) {
      long startNanos = System.nanoTime();
      // The UUID is whatever follows the prefix, so a stored form equal to the bare prefix yields
      // an empty UUID.
      String stringUuid = storedForm.substring(TRANSLATION_STRING_PREFIX.length());

      // The elapsed time covers only the prefix stripping, because it is recorded before the
      // reference is built.
      if (translationStringLiteralObjectReferenceMetricsObserver != null) {
        translationStringLiteralObjectReferenceMetricsObserver.observeTranslationLorCreationTimes(elapsedInSecondsSinceNanoStart(startNanos));
      }
      LiteralTranslationStringReference litTranslationStringReference = new LiteralTranslationStringReference(source, stringUuid, translationStringDataSupplier);
      return litTranslationStringReference;
    } else if (storedForm.startsWith(TRANSLATION_VARIABLE_PREFIX)){
      String stringUuid = storedForm.substring(TRANSLATION_VARIABLE_PREFIX.length());

      return new LiteralTranslationVariableReference(source, stringUuid, translationStringDataSupplier);
    } else {
      return null;
    }
  }

  @Override
  public LiteralObjectReference resolveFromIdForm(final TokenText source, final Id id) {
    // Ids from other domains, or any id while the toggle is off, are left to other resolvers by
    // returning null.
    if (!featureToggle.isEnabled() || !Domain.TS.equals(id.getDomain())) {
      return null;
    }

    long startNanos = System.nanoTime();
    String[] uuids = getUuidFromSegments(id.getOriginalKey());

    // A null array means no usable UUID came out of the key.
    if (uuids != null) {
      // A four-element array comes only from a four-segment key, whose last segment is the
      // variable UUID; every other result is a two-element set/string pair.
      if (uuids.length == 4) {
        return new LiteralTranslationVariableReference(source, uuids[3], translationStringDataSupplier);
      } else {
        if (translationStringLiteralObjectReferenceMetricsObserver != null) {
          translationStringLiteralObjectReferenceMetricsObserver.observeTranslationLorCreationTimes(elapsedInSecondsSinceNanoStart(startNanos));
        }
        // Index 1 holds the string UUID in the two-element form built by getUuidFromSegments.
        LiteralTranslationStringReference litTranslationStringReference = new LiteralTranslationStringReference(source, uuids[1], translationStringDataSupplier);
        return litTranslationStringReference;
      }
    }

    return null;
  }

  /**
   * Returns either every segment converted to a UUID (four segments) or a two-element array of set
   * UUID and string UUID, and null when the selected segment has no UUID.
   */
  private String[] getUuidFromSegments(String formKey) {
    String[] segments = parseLiteralObjectReferenceIntoSegments(formKey, false);
    String translationStringUUID;

    // Selects the segment that must carry the UUID: the last of four, the second of two, and the
    // first for any other count.
    switch (segments.length) {
      default:
        translationStringUUID = getUuidFromSegment(segments[0]);
        break;
      case 2:
        translationStringUUID = getUuidFromSegment(segments[1]);
        break;
      case 4:
        translationStringUUID = getUuidFromSegment(segments[3]);
        break;
    }

    // The null check covers only the selected segment; other segments are mapped as they are and
    // may come back null.
    if (translationStringUUID != null && segments.length == 4) {
      return Arrays.stream(segments)
          .map(s -> getUuidFromSegment(s))
          .toArray(String[]::new);
    } else if (translationStringUUID != null) {
      // For example, segments "A" and "B" give {uuid(A), uuid(B)}, while a single segment "B"
      // gives {"", uuid(B)}.
      String translationSetUUId = segments.length == 2 ? getUuidFromSegment(segments[0]) : "";
      return new String[]{
          translationSetUUId,
          translationStringUUID,
      };
    }

    return null;
  }
}
