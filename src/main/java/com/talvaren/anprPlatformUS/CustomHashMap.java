package com.talvaren.anprPlatformUS;

import java.util.concurrent.ConcurrentHashMap;

//A ConcurrentHashMap keyed by plate strings, with additional approximate (fuzzy) lookup of plates
class CustomHashMap<K, V> extends ConcurrentHashMap<K, V> {

    //Substitution costs between easily confused characters, used for approximate matching
    static final float dist0U = 1.75f, dist39 = 3.45f, dist56 = 1.5f, dist7Z = 3.25f, distA4 = 1.25f, distB8 = 0.33f,
            distCE = 2.5f, distD0 = 0.5f, distDQ = 0.66f, distDU = 2.0f, distEF = 1.25f, distG6 = 0.5f, distHK = 2.0f,
            distHR = 1.5f, distI1 = 0.25f, distJL = 3.75f, distJU = 3.25f, distKR = 1.5f, distLU = 2.25f,
            distMW = 3.25f, distNM = 2.75f, distNW = 3.5f, distO0 = 0.25f, distOD = 0.5f, distOQ = 0.33f, distOU = 1.5f,
            distPR = 2.75f, distQ0 = 0.33f, distQU = 1.75f, distS5 = 0.5f, distS6 = 2.5f, distTJ = 2.75f,
            distTL = 3.25f, distTU = 3.4f, distVU = 0.75f, distXY = 3.25f, distYU = 1.5f, distYV = 0.5f, distZ2 = 0.75f;

    long originalFileModifiedTime = 0;
    long originalFileSize = 0;
    String originalFilepath = "";

    //Call the superclass constructor with same parameters
    CustomHashMap(int initialCapacity) {super(initialCapacity); }

    //Get the object mapping to the specified key
    @Override
    public V get(Object querykey) {
        // ConcurrentHashMap.get throws on a null key; this returns null instead.
        if(querykey == null || keySet().isEmpty()) return null; //Short-circuit for common query error case and empty map case
        V data = super.get(querykey);
        return data;
    }

    //LPI-specific function to normalise a string for querying
    String normalise(String ps) {
        // Letters are mapped to look-alike digits, so "BIG0" becomes "8160". The result is used
        // only for the substring test in approximateMatch.
        ps = ps.replaceAll("O", "0");
        ps = ps.replaceAll("I", "1");
        ps = ps.replaceAll("B", "8");
        ps = ps.replaceAll("G", "6");
        return ps;
    }

    //Returns the characters that c is easily confused with, and writes the cost of each substitution into costVector
    static String equivalenceClassForChar(char c, float[] costVector, boolean exhaustiveSearch) {
        String candidates;
        if (TalvarenParkingEnforcer.isODQ0U(c)) {
            if (c == 'O') {
                float[] costV = {distOD, distOQ, distO0, distOU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "DQ0U";
            }
            else if (c == 'D') {
                float[] costV = {distOD, distDQ, distD0, distDU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "OQ0U";
            }
            else if (c == 'Q') {
                float[] costV = {distOQ, distDQ, distQ0, distQU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "OD0U";
            }
            else if (c == '0') {
                float[] costV = {distO0, distD0, distQ0, dist0U};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "ODQU";
            }
            else if (c == 'U') {
                float[] costV = {distOU, distDU, distQU, dist0U};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "ODQ0";
            }
            else candidates = "";
        }
        else if (TalvarenParkingEnforcer.isYVU(c)) {
            if (c == 'Y') {
                float[] costV = {distYV, distYU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "VU";
            }
            else if (c == 'V') {
                float[] costV = {distYV, distVU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "YU";
            }
            else if (c == 'U') {
                float[] costV = {distYU, distVU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "YV";
            }
            else candidates = "";
        }
        else if (TalvarenParkingEnforcer.isHKR(c)) {
            if (c == 'H') {
                float[] costV = {distHK, distHR};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "KR";
            }
            else if (c == 'K') {
                float[] costV = {distHK, distKR};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "HR";
            }
            else if (c == 'R') {
                float[] costV = {distHR, distKR};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "HK";
            }
            else candidates = "";
        }
        else if (TalvarenParkingEnforcer.isI1(c)) {
            costVector[0] = distI1;
            candidates = (c == 'I') ? "1" : "I";
        }
        else if (c == 'G') {
            costVector[0] = distG6;
            candidates = "6";
        }
        else if (TalvarenParkingEnforcer.isZ2(c)) {
            costVector[0] = distZ2;
            candidates = (c == 'Z') ? "2" : "Z";
        }
        else if (TalvarenParkingEnforcer.isA4(c)) {
            costVector[0] = distA4;
            candidates = (c == 'A') ? "4" : "A";
        }
        else if (TalvarenParkingEnforcer.isS56(c)) {
            if (c == 'S') {
                float[] costV = {distS5, distS6};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "56";
            }
            else if (c == '5') {
                float[] costV = {distS5, dist56};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "S6";
            }
            else if (c == '6') {
                float[] costV = {dist56, distS6, distG6};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "5SG";
            }
            else candidates = "";
        }
        else if (TalvarenParkingEnforcer.isB8(c)) {
            costVector[0] = distB8;
            candidates = (c == 'B') ? "8" : "B";
        }
        else if (TalvarenParkingEnforcer.isEF(c)) {
            costVector[0] = distEF;
            candidates = (c == 'E') ? "F" : "E";
        }
        else if (!exhaustiveSearch) candidates = "";
            //The following costlier substitutions are only considered in an exhaustive search
        else if (c == 'C' || c == 'E') {
            costVector[0] = distCE;
            candidates = (c == 'C') ? "E" : "C";
        }
        else if (c == 'T' || c == 'J' || c == 'L') {
            if (c == 'T') {
                float[] costV = {distTJ, distTL, distTU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "JLU";
            }
            else if (c == 'J') {
                float[] costV = {distTJ, distJL, distJU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "TLU";
            }
            else if (c == 'L') {
                float[] costV = {distJL, distTL, distLU};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "JTU";
            }
            else candidates = "";
        }
        else if (c == 'N' || c == 'M' || c == 'W') {
            if (c == 'N') {
                float[] costV = {distNM, distNW};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "MW";
            }
            else if (c == 'M') {
                float[] costV = {distNM, distMW};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "NW";
            }
            else if (c == 'W') {
                float[] costV = {distNW, distMW};
                System.arraycopy(costV, 0, costVector, 0, costV.length);
                candidates = "NM";
            }
            else candidates = "";
        }
        else if (c == 'P' || c == 'R') {
            costVector[0] = distPR;
            candidates = (c == 'P') ? "R" : "P";
        }
        else if (c == 'X' || c == 'Y') {
            costVector[0] = distXY;
            candidates = (c == 'X') ? "Y" : "X";
        }
        else if (c == '3' || c == '9') {
            costVector[0] = dist39;
            candidates = (c == '3') ? "9" : "3";
        }
        else if (c == '7' || c == 'Z') {
            costVector[0] = dist7Z;
            candidates = (c == '7') ? "Z" : "7";
        }
        else candidates = "";
        return candidates;
    }

    //A cheap estimate of the number of queries we'll generate, used to limit the number of
    //queries generated for a plate.
    static int estimatePotentialSubstitutions(char[] charArray, float maxSingleSubstitutionCost, int startIdx, int endIdx) {
        int N = 1;
        // The cheapest table entry is 0.25, so a cap of 0.2 or less allows no substitution.
        // Returning 1 also guarantees the shrinking loop below terminates.
        if(maxSingleSubstitutionCost <= 0.2f) return N;
        for(int i=startIdx; i<=endIdx; i++) {
            char c0 = charArray[i];
            float[] costVector = {0, 0, 0, 0, 0};
            String eq = equivalenceClassForChar(c0, costVector, maxSingleSubstitutionCost > 2);
            //Now filter those possible further based on the cost
            int numEq = eq.length();
            if (numEq > 0) {
                for (int ie = 0; ie < eq.length(); ie++) {
                    if (costVector[ie] > maxSingleSubstitutionCost) numEq--;
                }
            }
            N *= numEq+1;
        }
        return N;
    }

    //Returns true if the given key is present in the map and its substitution cost is acceptable
    boolean fuzzymatch(String querykey, int plen, float currentCost, float maxAllowableCost, int[] numQueries, boolean lenient){
        //Without lenient matching only low costs are accepted
        if (!lenient && currentCost > 1.25f) return false;
        //high cost?
        if (currentCost > maxAllowableCost) return false;
        //Go and fetch the entry: our workload scales with the number of get operations
        V fuzzy = get(querykey);
        // This is a one-element array so every recursion level updates the same lookup count.
        ++numQueries[0];
        if (fuzzy == null)  return false;
        else if (currentCost <= 1.25f) return true;
        else if(!lenient) return false;

        //Lenient matching: higher costs are accepted for longer plates and recently seen plates
        int plen2 = querykey.length(), slen = Math.max(plen, plen2);
        // This assumes every value is ParkingData; any other value type throws ClassCastException
        // here.
        ParkingData pd = (ParkingData) super.get(querykey);
        // The default is far above every recency threshold below, so a missing entry counts as not
        // recently seen.
        long observationTimeDifferenceMillis = 999999;
        if(pd != null) observationTimeDifferenceMillis = pd.lastSeenHowLongAgo();
        // These are the same lenient thresholds as in the full-key scan. For example, a
        // 6-character plate seen 2 s ago is accepted at cost 2.9.
        if( (slen >= 5 && currentCost <= 1.5 ) ||
            (observationTimeDifferenceMillis <= 6000 && slen >= 5 && currentCost < 2.0 ) ||
            (observationTimeDifferenceMillis <= 2500 && slen >= 6 && currentCost < 3.0 ) ||
            (observationTimeDifferenceMillis <= 2500 && slen >= 5 && currentCost < 2.5 ) ||
            (slen >= 4 && observationTimeDifferenceMillis <= 1500 && currentCost <= 2.0)
          ) return true;

        return false;
    }

    //No need to use Levenshtein distance since just want substitutions: this is cheaper.
    void recursiveFuzzyMatch(char[] charArray, int startIdx, int endIdx, float currentCost, float maxAllowableCost, float maxSingleSubstitutionCost, float cutoffCost, int[] numQueries,
                             StringBuilder bestMatchSoFar, float[] bestMatchSoFarDistance, boolean lenient) {
        // Prune: once a match at or below the cutoff exists, no deeper search can improve on it
        // enough to matter.
        if(bestMatchSoFarDistance[0] <= cutoffCost) return;
        // Sized for the largest equivalence class (4 candidates). Entries past the returned class
        // length are stale and must not be read.
        float[] costVector = {0, 0, 0, 0, 0};
        int plen = charArray.length;

        for (int i = startIdx; i<=endIdx; i++) {
            //Substitute for a similar character, and recurse, and then check
            char c0 = charArray[i]; //Current character
            //Fetch the equivalence class
            String eq = equivalenceClassForChar(c0, costVector, maxSingleSubstitutionCost > 2);
            // An empty class at startIdx still falls through, so position 0 with no candidates
            // still gets its unmodified check.
            if(eq.length() == 0 && i > startIdx) continue; //Nothing to substitute at this position
            // ie = -1 means "leave this position unchanged". It is used only at position 0, so the
            // unmodified string is queried once per top-level search rather than once per
            // position.
            int ie0 = i==0 ? -1: 0; //Match original only for position 0

            for (int ie = ie0; ie < eq.length(); ie++) {
                if (ie >= 0) {
                    if (costVector[ie] > maxSingleSubstitutionCost) continue;
                    // Table costs are scaled by 0.4. For example, O/0 costs 0.4 × 0.25 = 0.1,
                    // which reaches the 0.10 cutoff used for the first search.
                    currentCost += 0.4f*costVector[ie];
                    charArray[i] = eq.charAt(ie);
                }
                //Terminal condition - check and return
                String qstring = new String(charArray);
                if(fuzzymatch(qstring, plen, currentCost, maxAllowableCost, numQueries, lenient)) {
                    if(bestMatchSoFar.length() == 0 || currentCost < bestMatchSoFarDistance[0]) {
                        bestMatchSoFar.delete(0, bestMatchSoFar.length());
                        bestMatchSoFar.append(qstring);
                        bestMatchSoFarDistance[0] = currentCost;
                        if(bestMatchSoFarDistance[0] <= cutoffCost) return;
                    }
                }
                // Recursing only after a real substitution, and only from position i+1, changes
                // each position at most once. Each combination of positions is generated once, in
                // increasing order.
                if (ie >= 0) {
                    //Try changing further down this thread (and then check)
                    recursiveFuzzyMatch(charArray, i + 1, endIdx, currentCost, maxAllowableCost, maxSingleSubstitutionCost, cutoffCost, numQueries, bestMatchSoFar, bestMatchSoFarDistance, lenient);
                }
                //Undo
                if (ie >= 0) {
                    // The array is shared with every caller and mutated in place, so each
                    // substitution must be reverted before the next candidate is tried. costVector
                    // belongs to this frame, so the amount subtracted matches the amount added.
                    currentCost -= 0.4f*costVector[ie];
                    charArray[i] = c0;
                }
            }

        } //loop for charArray[i] for sub
    }

    //Lowers the maximum single substitution cost until the estimated number of queries is within maxQueries
    static float optimiseMaxSingleSubstitutionCost(char[] charArray, float maxSingleSubstitutionCost, int maxQueries, int startIdx, int endIdx) {
        int estNumQueries;
        do {
            estNumQueries = estimatePotentialSubstitutions(charArray, maxSingleSubstitutionCost, startIdx, endIdx);
            // Each round cuts the cap by 18%, e.g. 2.0 → 1.64 → 1.345. The loop ends once the
            // estimate fits, at the latest when the cap drops to 0.2 or below, provided maxQueries
            // is at least 1.
            if(estNumQueries > maxQueries) maxSingleSubstitutionCost *= 0.82f;
        } while (estNumQueries > maxQueries);
        return maxSingleSubstitutionCost;
    }

    //Fuzzy match for the query string across the whole set of keys
    public V approximateMatch(Object querykey, boolean lenient){
        if(querykey == null) return null;
        V exactmatch = get(querykey);
        if(exactmatch != null) return exactmatch;
        int numEntries = keySet().size();
        if(numEntries == 0) return null;
        V result=null;
        if(querykey ==null) return null;

        // A non-String key throws ClassCastException here.
        String queryPlate = (String)querykey;
        int plen = queryPlate.length();
        if(plen < 4) return null;  //Can do away with Strings of length less than 4 characters
        StringBuilder bestMatchSoFar = new StringBuilder();
        String normalisedQueryPlate = normalise(queryPlate);

        char[] charArray = queryPlate.toCharArray();
        // The sentinel is above any reachable cost, so the first accepted match always replaces
        // it.
        float[] bestMatchSoFarDistanceA = {999f};

        //Number of lookups made
        int[] numQueries = new int[1];

        float initialMaxCost = 2.0f, maxAllowableCost = 3.0f;

        //Limit on the estimated number of queries
        int maxQueries = 750;
        // This picks the largest cap, starting from 2.0, whose estimated query count is at most
        // 750.
        float maxSingleSubstitutionCost = optimiseMaxSingleSubstitutionCost(charArray, initialMaxCost, maxQueries, 0, charArray.length-1);

        // The cutoff of 0.10 ends the search on the first single cheapest substitution.
        recursiveFuzzyMatch(charArray, 0, plen - 1, 0.0f, maxAllowableCost, maxSingleSubstitutionCost, 0.10f, numQueries, bestMatchSoFar, bestMatchSoFarDistanceA, lenient);

        //For long plates, try deleting the first or last character
        float bestMatchSoFarDistance = bestMatchSoFarDistanceA[0];
        // Each deletion is charged a cost of 1.0 up front. With a cutoff of 1.0, a hit from the
        // bare deletion ends the search.
        if ((bestMatchSoFar.length() == 0 || bestMatchSoFarDistance > 1f) && plen >= 8) {
            int k = 0;
            for(; k<plen; k++) {
                if(bestMatchSoFarDistance <= 1.00f) break; //Stop once we've found a result within nominal cost
                if(k != 0 && k != plen-1) continue; //Delete the first or last char only
                StringBuilder sb = new StringBuilder(queryPlate);
                sb.deleteCharAt(k);
                charArray = sb.toString().toCharArray();
                recursiveFuzzyMatch(charArray, 0, sb.length() - 1, 1.0f, maxAllowableCost, maxSingleSubstitutionCost, 1.00f, numQueries, bestMatchSoFar, bestMatchSoFarDistanceA, lenient);
                bestMatchSoFarDistance = bestMatchSoFarDistanceA[0];
            }
        }

        //For shorter plates, try inserting a character at the start or the end
        if ((bestMatchSoFar.length() == 0 || bestMatchSoFarDistance > 1f) && plen < 8) {
            final char[] charsToInsert = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            // The limits are tighter here because up to 72 inserted variants (36 characters × 2
            // ends) each run their own search.
            maxAllowableCost = 2.0f;
            int maxQueries2 = 70, k=0;
            // The estimate uses the uninserted query, starting from the cap already chosen.
            maxSingleSubstitutionCost = optimiseMaxSingleSubstitutionCost(charArray, maxSingleSubstitutionCost, maxQueries2, 0, charArray.length-1);

            for (; k<=1; k++) {
                //Consider each possibility for the key at start and end
                int alph = 0;
                for (; alph < charsToInsert.length; alph++) {
                    if(bestMatchSoFarDistance <= 1.00f) break; //Stop once we've found a result within nominal cost
                    char newlyAddedChar = charsToInsert[alph];
                    StringBuilder sb = new StringBuilder(queryPlate);
                    int idx0 = 0, idx1 = queryPlate.length() - 1;
                    // The inserted character lies outside idx0..idx1 at either end, so it is never
                    // substituted.
                    if (k == 0) {
                        sb.insert(0, newlyAddedChar);
                        idx0++;
                        idx1 = sb.length() - 1;
                    } else {
                        sb.insert(plen, newlyAddedChar);
                        idx1 = sb.length() - 2;
                    }
                    charArray = sb.toString().toCharArray();
                    // The recursion starts at position 1 here, so its unmodified-string check
                    // never runs; the bare insertion is queried explicitly.
                    if(idx0 > 0) { //Check the string with the inserted first character (recurse doesn't cover this)
                        String qstring = new String(charArray); int iplen = charArray.length;
                        if (fuzzymatch(qstring, iplen, 1.0f, maxAllowableCost, numQueries, lenient)) {
                            if (bestMatchSoFar.length() == 0 || 1.0f < bestMatchSoFarDistance) {
                                bestMatchSoFar.delete(0, bestMatchSoFar.length());
                                bestMatchSoFar.append(qstring);
                                bestMatchSoFarDistance = 1.0f;
                                if (bestMatchSoFarDistance <= 1.00f) break;
                            }
                        }
                    }

                    recursiveFuzzyMatch(charArray, idx0, idx1, 1.0f, maxAllowableCost, maxSingleSubstitutionCost, 1.00f, numQueries, bestMatchSoFar, bestMatchSoFarDistanceA, lenient);
                    bestMatchSoFarDistance = bestMatchSoFarDistanceA[0];

                }
            }
        }

        //For small maps, compare against every key
        if (numEntries < 350 && (bestMatchSoFar.length() == 0 || bestMatchSoFarDistance > 0.75f)) {
            for (K k : keySet()) {
                String plateString = (String)k;

                if(plateString == null) continue;
                int plen2 = plateString.length();

                if(plen2 >= 3) {
                    //Unless lenient, only consider keys of the query length
                    if (lenient || plen2 == plen) {
                        boolean match = false;
                        ParkingData pd = (ParkingData) super.get(plateString);
                        if (pd != null) {
                            long observationTimeDifferenceMillis = pd.lastSeenHowLongAgo();
                            // Example: for a maximum length of 5 seen 1.5 s ago, the threshold is
                            // 3 − 1 + 1 + 1 = 4.
                            int lenDiffThresh = 3, maxLength = Math.max(plen2, plen);
                            //Reduce the difference threshold for short strings
                            if (maxLength <= 5) lenDiffThresh--;
                            //Allow larger length differences for recently seen plates
                            if (observationTimeDifferenceMillis <= 6000) lenDiffThresh++;
                            if (observationTimeDifferenceMillis <= 2000) lenDiffThresh++;
                            if (Math.abs(plen2-plen) <= lenDiffThresh) {
                                String normalisedPlateString = normalise(plateString);
                                float dist;
                                // The containment test compares normalised strings, so O/0, I/1,
                                // B/8 and G/6 differences do not block it.
                                if(lenient && maxLength >= 5 && (normalisedPlateString.contains(normalisedQueryPlate) || normalisedQueryPlate.contains(normalisedPlateString))) {
                                    //Apply a discount if one string is the substring of the other string
                                    float discount = 0.55f;
                                    // The length difference minus 0.55 is used when smaller. For
                                    // example, a plate one character shorter and contained in the
                                    // other scores 0.45 and passes the 1.0 test.
                                    dist = Math.min(Math.abs(plen2-plen)-discount, TalvarenParkingEnforcer.computeCustomLevenshteinDistance(queryPlate, plateString));
                                }
                                else {
                                    //No contains relation, so the normal test applies
                                    dist = TalvarenParkingEnforcer.computeCustomLevenshteinDistance(queryPlate, plateString);
                                }
                                //Matching conditions
                                //===================================
                                if (dist <= 1.0) {
                                    //Only one substitution away - we're good
                                    match = true;
                                } else if (lenient) {
                                    //Lenient conditions, relaxed for longer and recently seen plates
                                    if ((maxLength >= 5 && dist <= 1.5) ||
                                         (observationTimeDifferenceMillis <= 6000 && maxLength >= 5 && dist < 2.0 ) ||
                                         (observationTimeDifferenceMillis <= 2500 && maxLength >= 6 && dist < 3.0 ) ||
                                         (observationTimeDifferenceMillis <= 2500 && maxLength >= 5 && dist < 2.5 ) ||
                                         (maxLength >= 4 && observationTimeDifferenceMillis <= 1500 && dist <= 2.0) ) match = true;
                                }
                                if (match) {
                                    if (bestMatchSoFar.length() == 0 || dist < bestMatchSoFarDistance) {
                                        bestMatchSoFar.delete(0, bestMatchSoFar.length());
                                        bestMatchSoFar.append(plateString);
                                        bestMatchSoFarDistance = dist;
                                    }
                                    // A distance of 0.5 or less is taken as good enough to stop
                                    // scanning.
                                    if (bestMatchSoFarDistance <= 0.5) break;
                                } //match
                            } //within length difference thresholds
                        } //We have data
                    } //same length?
                } //len >= 3
            } //loop
        }

        // The value is re-read by key, so it is null if that key was removed after being matched.
        if(bestMatchSoFar.length() != 0) result = super.get(bestMatchSoFar.toString());
        return result;
    }
    
}
