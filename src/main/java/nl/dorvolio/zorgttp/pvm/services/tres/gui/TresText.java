package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.TextStringBuilder;

/**
 * Subclass of BaseTresText which takes care of texts which are too long to be handled by a single
 * StringBuilder foreach single {{_RULE}} instruction. When a text has more then 1000 instructions
 * to apply a new TextStringBuilder is created to hold the next fraction of the overall text. All
 * TextStringBuilder that are used to hold the text will be put in this one instance.
 */
class TresText extends BaseTresText {
  Map<String, List<TextStringBuilder>> builderIndex = new HashMap<>();
  List<TextStringBuilder> builders = new ArrayList<>();

  /**
   * Constructor for this object. Takes an original text and divides it over one or more builders.
   * 
   * @param data string with the original text and {@code {{_RULE}} } instructions.
   */
  TresText(String data) {
    super(data);
    // Every 1000th token starts a new builder, so 2500 tokens give builders of 999, 1000 and 501
    // tokens.
    divide(1000); // spawn one additional builder for more then 999 rules parsed
    indexBuildersByAnchor();
  }

  /**
   * Divide the contents of the dataBuilder inspecting the number of {{_RULE}} instruction tokens
   * and add the resulting dataBuilder fractions to the list of builders.
   * 
   * @param maxItems the allowed <b>x</b> number of {@code {{_RULE}} } tokens to recognize for each
   *        object.
   */
  private void divide(int maxItems) {
    // The breaks are offsets in the undivided text; offset tracks how much has already been cut
    // off the front, so b - offset is the length of the next piece.
    List<Integer> breaks = locateBreaks(maxItems);
    int offset = 0;
    for (int b : breaks) {
      TextStringBuilder n = new TextStringBuilder();
      n.append(dataBuilder.leftString(b - offset));
      dataBuilder.delete(0, n.size());
      offset += n.size();
      builders.add(n);
    }

    // add the last portion, if any
    if (!dataBuilder.isEmpty()) {
      builders.add(dataBuilder);
    }
  }

  /**
   * Find the indices of the Tres text to break the original text in to more then one
   * StringBuilders.
   * 
   * @param maxItems the maximum number of tokens per StringBuilder.
   * 
   * @return List<Integer> with the index breaks in the original text.
   */
  List<Integer> locateBreaks(int maxItems) {
    List<Integer> breaks = new ArrayList<>();

    int index = 0;
    int counted = 0;
    // Counts every "{{_" occurrence, not only rule tokens, so any anchor kind counts toward the
    // limit.
    while (index >= 0 && index < dataBuilder.size()) {
      index = dataBuilder.indexOf(ANCHOR_START, index);
      if (index >= 0) {
        counted++;
        if (counted % maxItems == 0) {
          breaks.add(index);
        }
        index = index + ANCHOR_START.length();
      }
    }
    return breaks;
  }

  /**
   * Maps each anchor name to the builders containing it, each builder listed once and in text
   * order; a name found in the text but absent from pendingValues makes get(p) return null here.
   */
  void indexBuildersByAnchor() {
    for (String k : pendingValues.keySet()) {
      builderIndex.put(k, new ArrayList<>());
    }

    for (TextStringBuilder b : builders) {
      int index = b.indexOf(ANCHOR_START);
      while (index != -1) {
        // The anchor name runs from after "{{_" up to the first "}", so "{{_AB}}" yields "AB".
        String p = b.substring(index + ANCHOR_START.length(), b.indexOf("}", index + 1));
        if (!builderIndex.get(p).contains(b)) {
          builderIndex.get(p).add(b);
        }
        index = b.indexOf(ANCHOR_START, index + 5);
      }
    }
  }

  private List<TextStringBuilder> findBuildersForAnchor(String anchor) {
    // Expects a full anchor such as "{{_AB}}"; a string without "}" makes indexOf return -1 and
    // substring throw.
    String p = anchor.substring(ANCHOR_START.length(), anchor.indexOf("}"));
    return builderIndex.get(p);
  }

  @Override
  void replaceAll(String anchor, String text) {
    for (TextStringBuilder b : findBuildersForAnchor(anchor)) {
      b.replaceAll(anchor, text);
    }
  }

  @Override
  int calculateOffset(TextStringBuilder b, String anchor) {
    List<TextStringBuilder> myBuilders = findBuildersForAnchor(anchor);
    if (myBuilders == null || myBuilders.isEmpty()) {
      return 0;
    }

    TextStringBuilder firstBuilder = myBuilders.getFirst();

    int preambleLength = 0;
    // The offset is that of the first builder holding the anchor, after all builders before it.
    for (TextStringBuilder tsb : builders) {
      if (tsb == firstBuilder) {
        break;
      }
      preambleLength += tsb.length();
    }
    return preambleLength + super.calculateOffset(firstBuilder, anchor);
  }

  @Override
  public String toString() {
    // merge all builders into the first one
    if (builders != null && builders.size() > 1) {
      TextStringBuilder master = builders.getFirst();
      for (TextStringBuilder b : builders) {
        if (b != master) {
          master.append(b);
          b.clear();
        }
      }

      builders.clear();
      builders.add(master);
    }
    return builders != null && !builders.isEmpty() ? builders.getFirst().toString() : "empty";
  }
}
