/*
 * Validates the three text fields of the charging editor and builds a PublicChargingPolicy from
 * them, collecting every invalid field before throwing one ValidationException.
 */
package com.cynovio.powerworks.access;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public final class PublicChargingInputs {
    private PublicChargingInputs() {
    }

    public enum Field { TOTAL, PER_OWNER, RESERVE }
    public enum Reason { DECIMAL_REQUIRED, LIMIT_RANGE, OWNER_EXCEEDS_TOTAL, RESERVE_RANGE }

    /**
     * All independently invalid entry fields are retained together.
     */
    public static final class ValidationException extends IllegalArgumentException {
        private final Map<Field, Reason> errors;

        private ValidationException(EnumMap<Field, Reason> errors) {
            super("Invalid public charging fields: " + errors);
            this.errors = Collections.unmodifiableMap(new EnumMap<>(errors));
        }

        public Field field() {
            // errors is never empty because parse throws only with entries, and EnumMap iterates
            // in enum order, so this is the first failing field of TOTAL, PER_OWNER, RESERVE.
            return errors.keySet().iterator().next();
        }

        public Reason reason() {
            return reason(field());
        }

        public Set<Field> fields() {
            return errors.keySet();
        }

        public Reason reason(Field field) {
            return errors.get(field);
        }
    }

    public static PublicChargingPolicy parse(String total, String perOwner, String reserve) {
        var errors = new EnumMap<Field, Reason>(Field.class);
        long limit = PublicChargingPolicy.MAX_INPUT;
        int totalValue = number(total, Field.TOTAL, errors);
        int ownerValue = number(perOwner, Field.PER_OWNER, errors);
        int reserveValue = number(reserve, Field.RESERVE, errors);

        if (!errors.containsKey(Field.TOTAL) && (totalValue < 1 || totalValue > limit)) {
            errors.put(Field.TOTAL, Reason.LIMIT_RANGE);
        }
        if (!errors.containsKey(Field.PER_OWNER) && (ownerValue < 1 || ownerValue > limit)) {
            errors.put(Field.PER_OWNER, Reason.LIMIT_RANGE);
        }
        // number accepts only digits, so reserve cannot be negative and only the upper bound is
        // checked.
        if (!errors.containsKey(Field.RESERVE) && reserveValue > 100) {
            errors.put(Field.RESERVE, Reason.RESERVE_RANGE);
        }
        // Compared only when both passed their own checks; total "500", per owner "600", reserve
        // "abc" yields PER_OWNER OWNER_EXCEEDS_TOTAL and RESERVE DECIMAL_REQUIRED together.
        if (!errors.containsKey(Field.TOTAL) && !errors.containsKey(Field.PER_OWNER)
                && ownerValue > totalValue) {
            errors.put(Field.PER_OWNER, Reason.OWNER_EXCEEDS_TOTAL);
        }
        if (!errors.isEmpty()) throw new ValidationException(errors);
        return new PublicChargingPolicy(totalValue, ownerValue, reserveValue);
    }

    private static int number(String text, Field field, EnumMap<Field, Reason> errors) {
        // Seven digits at most keeps parseInt within int range (largest 9,999,999); leading zeros
        // pass, so "007" gives 7.
        if (text == null || text.isEmpty() || text.length() > 7) {
            errors.put(field, Reason.DECIMAL_REQUIRED);
            // This 0 is never range-checked because the field already holds an error.
            return 0;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                errors.put(field, Reason.DECIMAL_REQUIRED);
                return 0;
            }
        }
        return Integer.parseInt(text);
    }
}
