/**
 * Returns the text between the number-th (zero-based) <key> and its following </key>, or null when
 * either tag is missing; the two-argument form takes the first.
 */
public class XML {
	
	public static String extract(String key, String contents) {
		return extract(key,contents,0);
	}
	
	public static String extract(String key, String contents, int number) {
		int fromPlace = 0;
		for (int i=0; i<number; i++) {
			fromPlace = contents.indexOf("<"+key+">",fromPlace)+1;
			if (fromPlace == 0) return null;
		}
		int start = contents.indexOf("<"+key+">",fromPlace);
		int end = contents.indexOf("</"+key+">",start);
		if (start == -1 || end == -1) return null;
		start += key.length()+2;
		return contents.substring(start,end);
	}
	
}
