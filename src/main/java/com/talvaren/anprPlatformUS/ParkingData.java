/*
 * Holds one number plate with its time-stamped sightings, an optional permit expiry and free-text
 * fields, and provides static helpers that prune and order whole collections of such records. The
 * static filterAndSortSightings drops sightings older than a cutoff, removes plates left with none
 * and sorts each remaining list oldest first. The first/last and duration methods read index 0 and
 * the final index, so they give earliest and latest only after that sort. The sortBy methods
 * reorder a list of records in place for display, and timeIntervalToString formats the millisecond
 * durations the instance methods return.
 */
package com.talvaren.anprPlatformUS;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * ParkingData stores a number plate together with its sightings and related data.
 *
 */

class ParkingData {

	boolean modified, cutoutImageExists, audioMemoExists;

	String plate;

	// optional additional stuff
	int confidence;
	String details, data1, data2, data3;

	/**
	 * Stays null until sightings_add or filterAndSortSightings creates it, so every reader below
	 * checks for null or empty before indexing.
	 */
	java.util.ArrayList<Sighting> sightings;  // array lists can dynamically expand
	
	Date parkingPermitExpiry;

	
	/**
	 * Starts with an empty plate and every optional field null, so getters must cope with a
	 * missing sightings list and missing details.
	 */
	ParkingData() {

		plate = "";
		confidence = 0;
		
		details = null;
		data1 = null;
		data2 = null;
		data3 = null;
		
		sightings = null;

		parkingPermitExpiry = null;

		modified = false;
		cutoutImageExists = false;
		audioMemoExists = false;
	}


	@Override
	public String toString() {

		String s = plate;

		// Details of up to 8 characters are appended whole; longer ones are cut to 6 plus an
		// ellipsis, e.g. plate "ABC123" with "Blue sedan" gives "ABC123 Blue s...".
		if (details != null && details.length() > 0) {

			if (details.length() > 8) {

				// Math.min always yields 6 here, because this branch is reached only when details
				// has more than 8 characters.
				int stop = Math.min(details.length(), 6);

				s += " "+ details.substring(0, stop) +"...";

			} else {
				s += " "+ details;
			}

		}			

		return s;
	}




	

	/**
	 * Splits the interval into years, days, hours and minutes by repeated division and remainder,
	 * skipping zero units; e.g. 90061000 ms gives "1 day 1h 1min" long or "1d 1h 1min" short, and
	 * any interval under one second gives "".
	 */
	static String timeIntervalToString(long interval, boolean bShort) {
		
		String stime = "";

		long years, days, hours, minutes;

		{
			// A year is taken as 365 days (yearInMillis), so leap days are not accounted for.
			years = interval / yearInMillis;

			if (years > 0) {

				if (bShort) {					
					stime += years + "y";
				} else {
					if (years == 1) {
						stime += years +" year";						
					} else {
						stime += years +" years";
					}
				}

			}

			// Keeping only the remainder lets each following block see just the part not yet
			// printed.
			interval = interval %  yearInMillis;
		}

		{
			days = interval / dayInMillis;

			if (days > 0) {

				if (stime.length() > 0) {
					stime += " ";
				}
				
				if (bShort) {					
					stime += days + "d";					
				} else {
					if (days == 1) {
						stime += days +" day";						
					} else {
					stime += days +" days";
					}
				}

			}

			interval = interval %  dayInMillis;
		}

		{
			hours = interval / hourInMillis;

			if (hours > 0) {

				if (stime.length() > 0) {
					stime += " ";
				}

				stime += hours +"h";

			}

			interval = interval %  hourInMillis;
		}

		{
			minutes = interval / minuteInMillis;

			if (minutes > 0) {

				if (stime.length() > 0) {
					stime += " ";
				}

				stime += minutes +"min";

			}

			interval = interval %  minuteInMillis;
		}

		{
			// Seconds appear only in the long form, so 45000 ms gives "45s" long but "" short.
			long seconds = interval / secondInMillis;

			// seconds are only shown for intervals shorter than a minute
			if (!bShort && years == 0 && days == 0 && hours == 0 && minutes == 0 && seconds > 0) {

				if (stime.length() > 0) {
					stime += " ";
				}

				stime += seconds +"s";
			}
		}

		return stime;
	}


	/**
	 * A null argument still creates an empty list, so afterwards sightings is never null.
	 */
	void sightings_add(Sighting obs) {

		if (sightings == null) {
			sightings = new java.util.ArrayList<Sighting>();
		}

		if (obs != null) {
			sightings.add(obs);
		}
	}


	Sighting firstSighting() {

		Sighting firstsighting = null;

		if (sightings != null && sightings.isEmpty() == false) {

			firstsighting = sightings.get(0);

		}

		return firstsighting;
	}

	Sighting lastSighting() {

		Sighting lastsighting = null;

		if (sightings != null && sightings.isEmpty() == false) {

			final int ns = sightings.size();

			lastsighting = sightings.get(ns - 1);

		}

		return lastsighting;
	}
	
	/**
	 * Returns the last sighting only when there are at least two; a single sighting yields null.
	 */
	Sighting lastSightingIfUnique() {

		Sighting lastsighting = null;

		if (sightings != null && sightings.isEmpty() == false) {

			final int ns = sightings.size();

			if (ns > 1) {
				lastsighting = sightings.get(ns - 1);
			}
		}

		return lastsighting;
	}

	/**
	 * Returns 0 with no sightings; otherwise milliseconds since the entry at index 0.
	 */
	long firstSeenHowLongAgo() {

		long interval = 0;

		if (sightings != null && sightings.isEmpty() == false) {

			long tNow = System.currentTimeMillis();

			Sighting firstsighting = sightings.get(0);

			final long thetime = firstsighting.timestamp.getTime();

			interval = tNow - thetime;
		}

		return interval;
	}


	/**
	 * Returns 0 when there is no expiry or it lies in the future; an expiry 10 minutes ago gives
	 * 600000.
	 */
	long timeSincePermitExpiry() {

		long interval = 0;

		if (parkingPermitExpiry == null) {
			
			interval = 0;
			
		} else {

			long tNow = System.currentTimeMillis();

			interval = tNow - parkingPermitExpiry.getTime();
			
			if (interval <= 0) {
				interval = 0;
			}
			
		}

		return interval;
	}
	
	
	Location lastSeenWhere() {
		
		Location location = null;

		if (sightings != null && sightings.isEmpty() == false) {

			final int ns = sightings.size();

			Sighting lastsighting = sightings.get(ns - 1);

			location = lastsighting.location;
		}

		return location;
	}


	long lastSeenHowLongAgo() {

		long interval = 0;

		if (sightings != null && sightings.isEmpty() == false) {

			long tNow = System.currentTimeMillis();

			final int ns = sightings.size();

			Sighting lastsighting = sightings.get(ns - 1);

			final long thetime = lastsighting.timestamp.getTime();

			interval = tNow - thetime;
		}

		return interval;
	}


	/**
	 * Gives 0 for fewer than two sightings; otherwise last minus first, which is non-negative once
	 * the list is sorted ascending.
	 */
	long diffFirstAndLastSightings() {

		long diff = 0;

		if (sightings != null && sightings.size() >= 2) {

			Sighting firstsighting = sightings.get(0);

			Sighting lastsighting = sightings.get(sightings.size() - 1);

			long t1 = firstsighting.timestamp.getTime();

			long t2 = lastsighting.timestamp.getTime();

			diff = t2 - t1;

		}

		return diff;
	}




	String getPlate() {
		return plate;
	}

	/**
	 * Replaces a null details field with "" in the record itself, not just in the returned value.
	 */
	String getDetails() {

		if (details == null) {
			details = "";
		}

		return details;
	}

	String getDetails(int maxlength) {

		if (details == null) {
			details = "";
		}

		// Cuts to at most maxlength characters, e.g. "Blue sedan" with maxlength 4 gives "Blue".
		return (details.length() <= maxlength) ? details : details.substring(0, maxlength);
	}

	/**
	 * Lists only the first and last sightings, skipping any in between; a single sighting produces
	 * just the "First seen" line.
	 */
	String getSightings() {

		String observations;

		if (sightings == null) {

			observations = "";

		} else {

			observations = "";

			boolean first = true;

			for (Iterator<Sighting> iterator = sightings.iterator(); iterator.hasNext();) {

				Sighting sighting = iterator.next();

				// Looking ahead with hasNext marks the final element before the loop moves on.
				boolean islast = iterator.hasNext() ? false : true;

				if (first) {

					observations += "First seen " + sighting;

					first = false;

				} else if (islast) {

					observations += "\nLast seen " + sighting;

				}						
			}
		}

		return observations;
	}












	// constants
	final static long yearInMillis		= 31536000L * 1000L;
	final static long dayInMillis		= 86400L * 1000L;
	final static long hourInMillis		= 3600L * 1000L;
	final static long minuteInMillis	= 60L * 1000L;
	final static long secondInMillis	= 1L * 1000L;

	final static int MAX_PLATES = 5000;
	final static int MAX_PLATES_DISPLAY = 3000;
	

	/**
	 * Works on the map in place: a sighting is dropped when its age exceeds expungePlatesInterval
	 * (e.g. with 3600000, a 2-hour-old one goes), a plate with none left is removed by its plate
	 * string, and the rest get lists sorted oldest first.
	 */
	static void filterAndSortSightings(CustomHashMap<String, ParkingData> platedata, long expungePlatesInterval) throws Exception {

		if (platedata != null) {


			final long tNow = System.currentTimeMillis();

			ParkingData pd;

			for (Map.Entry<String, ParkingData> entry : platedata.entrySet()) {

				pd = entry.getValue();
				// Gives plates that never had a list an empty one, which the removal step then
				// treats as having no sightings.
				if (pd.sightings == null) { 
					pd.sightings = new java.util.ArrayList<Sighting>();
				}

				for (Iterator<Sighting> i = pd.sightings.iterator(); i.hasNext(); ) {

					Sighting sighting = i.next();

					// if the plate was seen longer ago than the expunge interval then remove it
					if (tNow - sighting.timestamp.getTime() > expungePlatesInterval) {
						i.remove();
					}
				}

				if (pd.sightings.size() == 0) {
					platedata.remove(pd.plate);
				} else 

				if (pd.sightings.size() > 1) { 

					// sort sightings list in ascending time order			
					Collections.sort(pd.sightings, new Comparator<Sighting>() {

						@Override
						public int compare(Sighting obs1, Sighting obs2) {

							long t1 = obs1.timestamp.getTime();
							long t2 = obs2.timestamp.getTime();
							long timediff = t1 - t2;

							// Reducing the long difference to -1, 0 or 1 avoids narrowing it to
							// int, where a large gap could wrap and flip the order.
							return sign(timediff);
						}
					});
				}
			}
		}
	}


	static int sign(long l) {
		return (l == 0 ? 0 : (l < 0 ? -1 : 1));
	}



	/**
	 * Sorts the given list in place and returns that same list; plates with fewer than two
	 * sightings count as duration 0 and end up last.
	 */
	static ArrayList<ParkingData> sortByLongestDuration(ArrayList<ParkingData> platedataSorted)  throws Exception {

		// sort plates by descending duration			
		Collections.sort(platedataSorted, new Comparator<ParkingData>() {

			@Override
			public int compare(ParkingData pd1, ParkingData pd2) {

				// duration between the first and last sightings, longest first	
				long t1 = pd1.diffFirstAndLastSightings();
				long t2 = pd2.diffFirstAndLastSightings();

				return sign(t2 - t1);				
			}
		});
		
		return platedataSorted;
	}
	


	/**
	 * Orders by latest expiry first.
	 */
	static ArrayList<ParkingData> sortByParkingPermitExpiry(ArrayList<ParkingData> platedataSorted)  throws Exception {

		// sort plates by descending permit expiry time			
		Collections.sort(platedataSorted, new Comparator<ParkingData>() {

			@Override
			public int compare(ParkingData pd1, ParkingData pd2) {

				// A missing expiry is compared as 9999999999000 ms (the year 2286), so it ranks
				// ahead of every real expiry in this descending order.
				long t1 = 9999999999000L;
				if (pd1.parkingPermitExpiry != null) {
					t1 = pd1.parkingPermitExpiry.getTime();
				}
				
				long t2 = 9999999999000L;
				if (pd2.parkingPermitExpiry != null) {
					t2 = pd2.parkingPermitExpiry.getTime();
				}

				return sign(t2 - t1);				
			}
		});
		
		return platedataSorted;
	}
	

	
	/**
	 * Orders by the time at index 0 of each record, oldest first.
	 */
	static ArrayList<ParkingData> sortByOldestSighting(ArrayList<ParkingData> platedataSorted)  throws Exception {
		
		Collections.sort(platedataSorted, new Comparator<ParkingData>() {

			@Override
			public int compare(ParkingData pd1, ParkingData pd2) {
				
				int result = 0;

				Sighting s1 = null;
				if (pd1.sightings != null && pd1.sightings.isEmpty() == false) {
					s1 = pd1.sightings.get(0);
				}

				Sighting s2 = null;
				if (pd2.sightings != null && pd2.sightings.isEmpty() == false) {
					s2 = pd2.sightings.get(0);
				}

				if (s1 != null && s2 != null) {
					long t1 = s1.timestamp.getTime();
					long t2 = s2.timestamp.getTime();
					long timediff = t1 - t2;					
					result = sign(timediff);

				} else {
					// entries with sightings sort before those without
					if (s1 == null && s2 == null) {
						result = 0;
					} else if (s1 == null && s2 != null) {
						result = 1; 
					} else {
						result = -1;
					}
				}

				return result;
			}
		});


		return platedataSorted;
	}


	
	/**
	 * Orders by the time at the final index, newest first; unlike sortByOldestSighting, records
	 * without sightings are placed ahead of all others.
	 */
	static ArrayList<ParkingData> sortByMostRecentSighting(ArrayList<ParkingData> platedataSorted)  throws Exception {

		Collections.sort(platedataSorted, new Comparator<ParkingData>() {

			@Override
			public int compare(ParkingData pd1, ParkingData pd2) {
				

				Sighting s1 = null;
				if (pd1.sightings != null && pd1.sightings.isEmpty() == false) {
					s1 = pd1.sightings.get(pd1.sightings.size() - 1);
				}

				Sighting s2 = null;
				if (pd2.sightings != null && pd2.sightings.isEmpty() == false) {
					s2 = pd2.sightings.get(pd2.sightings.size() - 1);
				}					


				if (s1 != null && s2 != null) {
					long t1 = s1.timestamp.getTime();
					long t2 = s2.timestamp.getTime();
					long timediff = t2 - t1;					
					return sign(timediff);
				} else if (s1 == null && s2 == null) {
					return 0;
				} else if (s1 == null && s2 != null) {
					return -1; 
				} else {
					return 1;
				}

			}
		});


		return platedataSorted;
	}

	/**
	 * Uses String.compareTo, so the order is case-sensitive and character by character, e.g. "A10"
	 * comes before "A9".
	 */
	static ArrayList<ParkingData> sortByPlateString(ArrayList<ParkingData> platedataSorted)  throws Exception {

		Collections.sort(platedataSorted, new Comparator<ParkingData>() {

			@Override
			public int compare(ParkingData s1, ParkingData s2) {

				String s1plate = s1.plate;
				String s2plate = s2.plate;

				return s1plate.compareTo(s2plate);
			}
		});

		return platedataSorted;
	}

}
