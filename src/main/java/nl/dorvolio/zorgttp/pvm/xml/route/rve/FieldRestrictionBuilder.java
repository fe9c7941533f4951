package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.route.MaskingFixedLengthField;

/**
 * Amends a {@link LineFormatSpecifier} by splitting on a location on a custom field. The resulting {@link MaskingFixedLengthField} can be (re) aggregated into one element.
 * Start positions passed to the constructor and to {@link #apply} are one based.
 */
public class FieldRestrictionBuilder {
	/**
	 * The field to split, its index in the base field list and its zero-based start position.
	 */
	private record SplitTarget (int index, FixedLengthField field, int startPosition) {
		int length() {
			return field.getLength();
		}
	}

	private final LineFormatSpecifier result;
	
	public FieldRestrictionBuilder(LineFormatSpecifier baseFormat, String newTag, int startPositionBase1, int length) {
		// Converts to zero-based here; every internal position is zero-based.
		this.result = addRestrictedField(baseFormat, newTag, startPositionBase1-1, length);
	}

	public FieldRestrictionBuilder apply(String newTag, int startPositionBase1, int length) { 
		return new FieldRestrictionBuilder(result, newTag, startPositionBase1, length);
	}
	
	/** 
	 * @return resulting <code>LineFormatSpecifier</code> after splitting.
	 */
	public LineFormatSpecifier getResult() {
		return result;
	}
		
	/**
	 * @param base the {@link LineFormatSpecifier} of just one line
	 * @param tag tag of the restricted field
	 * @param startPos zero based
	 * @param length
	 */
	private LineFormatSpecifier addRestrictedField(LineFormatSpecifier base, String tag, int startPos, int length) {
		LineFormatSpecifier formatSpecifier = createResultLineFormatSpecifier(base);
		SplitTarget target = findTargetAndCopyUnaffectedLeadingBaseFieldsToResult(base, startPos, formatSpecifier);
		
		ArrayList<FixedLengthField> split = new ArrayList<FixedLengthField> ();

		// Layout becomes: optional leading part, restricted field, optional trailing part with the
		// target's tag.
		FixedLengthField rpf = createRestrictedField(tag);
		rpf.setLength(length);
		split.add(rpf);
		// The rules of tracking the splitLength index are a bit intricate, since following elements need enough source material
		// and the rules differ per condition (start==0?target.length==1?etc)
		int splitLength = length;

		// E.g. target starting at 10, restriction at 13: a leading field of length 3 keeps
		// positions 10 to 12.
		if (startPos > target.startPosition()) {
			FixedLengthField pre = createFieldForUnaffectedLeadingCharacters();
			pre.setLength(startPos - target.startPosition());
			split.addFirst(pre);
			splitLength += pre.getLength();
		}
		// Length -1 marks an open-ended target, so the remainder stays open-ended and splitLength
		// is not increased.
		if (target.length() == -1 || splitLength < target.length()) {
			FixedLengthField post = createFieldForRemainingCharactersOfTargetField(target.field());
			split.add(post);
			if (target.length() == -1) {
				post.setLength(-1);
			} else {
				// E.g. target length 10, leading 3, restricted 4: the trailing field gets 3 and
				// splitLength becomes 10.
				post.setLength( target.length() - splitLength);
				splitLength += post.getLength();
			}
		}
		
		copySplitAndTrailingFieldsToResult(base, split, target.index()+1, formatSpecifier);
		// If the restriction runs past the target field, the restricted field is cut back to fit
		// and the overflow is restricted again from the start of the next field.
		int excess = shrinkToFitTargetFieldLength(splitLength, target, rpf);
		if (excess>0) {
			formatSpecifier = addRestrictedField(formatSpecifier, tag, target.startPosition() + target.length(), excess);
			// The recursive call may put a restricted field with the same tag directly after this
			// one; the two are merged into one.
			collapsePotentialNextNeighboringVaultField(formatSpecifier, target.index() + split.size());
		}
		
		return formatSpecifier;
	}

	private void copySplitAndTrailingFieldsToResult(
			LineFormatSpecifier base, List<FixedLengthField> split,
			int tailIndex, LineFormatSpecifier resultFormatSpecifier) {
		resultFormatSpecifier.getFields().addAll(split);
		resultFormatSpecifier.getFields().addAll(base.getFields().subList(tailIndex, base.getFields().size()));
	}

	private SplitTarget findTargetAndCopyUnaffectedLeadingBaseFieldsToResult(
			LineFormatSpecifier base, int startPos,
			LineFormatSpecifier resultFormatSpecifier) {
		int sumOfSkippedFieldsLength = 0;
		FixedLengthField indexedField = base.getFields().isEmpty() ? null : base.getFields().getFirst();
		int fieldIndex = 0;
		int indexedFieldStartPos = 0;
		for(FixedLengthField field : base.getFields()) {
			// We do not support dynamic split fields (length <= 0) in the line format for now
			if (field.getLength() <= 0 || field.getLength()+sumOfSkippedFieldsLength > startPos) {
				break;
			}
			resultFormatSpecifier.getFields().add(field);
			++fieldIndex;
			indexedFieldStartPos  = sumOfSkippedFieldsLength + field.getLength() ;
			sumOfSkippedFieldsLength = indexedFieldStartPos;
			indexedField = fieldIndex == base.getFields().size() ? null : base.getFields().get(fieldIndex);
		}
		// Throws if startPos lies beyond all fields or the target is a pseudonym field.
		rejectUnsuitableField(indexedField, indexedFieldStartPos);
		return new SplitTarget(fieldIndex, indexedField, indexedFieldStartPos);
	}

	private LineFormatSpecifier createResultLineFormatSpecifier(LineFormatSpecifier base) {
		LineFormatSpecifier specifier = new LineFormatSpecifier();
		specifier.setKey(base.getKey() );
		specifier.setFields(new ArrayList<FixedLengthField> ());
		return specifier;
	}
	
	private int shrinkToFitTargetFieldLength(int splitLength,SplitTarget target,FixedLengthField restrictedPayloadField) {
		int excess = 0;
		if (target.length() > 0) {
			// An open-ended target never produces excess.
			excess = splitLength - target.length();
		}
		if (excess > 0) {
			restrictedPayloadField.setLength(restrictedPayloadField.getLength() - excess);
		}
		return excess;
	}
	
	private void collapsePotentialNextNeighboringVaultField(LineFormatSpecifier result, int neigborIndex) {
		FixedLengthField[] neighbors = new FixedLengthField[] {
				result.getFields().get(neigborIndex -1),
				result.getFields().get(neigborIndex)
		};
		if (neighbors[0].getTag().equals(neighbors[1].getTag())) {
			// The merged length goes to the second field before the first is removed, so the index
			// stays valid.
			neighbors[1].setLength(neighbors[0].getLength() + neighbors[1].getLength());
			result.getFields().remove(neigborIndex-1);
		}
	}

	private void rejectUnsuitableField(FixedLengthField indexedField,
			int indexedFieldStartPos) {
		if (indexedField == null) {
			throw new IllegalArgumentException("The line format has no fields to restrict ");
		}
		if (indexedField.isPseudonym()) {
			throw new IllegalArgumentException("Cannot restrict pseudonym field '" + indexedField.getTag() + "' at position " + (1+indexedFieldStartPos));
		}
	}

	/** Uses the tag name of the target field, meant to be the same (or its leftovers) if the target was big enough. */
	protected FixedLengthField createFieldForRemainingCharactersOfTargetField(FixedLengthField indexedField) {
		FixedLengthField post = new FixedLengthField();
		post.setTag(indexedField.getTag());
		return post;
	}

	protected FixedLengthField createRestrictedField(String tag) {
		MaskingFixedLengthField rpf = new MaskingFixedLengthField();
		rpf.setTag(tag);
		return rpf;
	}

	protected FixedLengthField createFieldForUnaffectedLeadingCharacters() {
		FixedLengthField field = new FixedLengthField();
		field.setTag("rve-data");
		return field;
	}
}
