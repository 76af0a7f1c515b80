/*
 * Record type holding a name, texts in three languages and their upper-cased copies, with a copy
 * constructor and a factory for an all-empty record.
 */
package veltato.bashgid.core;

public class TranslationManager {
	
	public static class TranslationRecordData
	{
		public String name;
		public String textEn;
		public String textRu;
		public String textZh;
		
		/**
		 * The caller supplies the upper-case variants. NewsManager builds them with toUpperCase in
		 * the Russian locale.
		 */
		public String textEnUp;
		public String textRuUp;
		public String textZhUp;
		
		public TranslationRecordData(String name, String textEn, String textRu, String textZh,
				String textEnUp, String textRuUp, String textZhUp) {
			
			this.name = name;
			this.textEn = textEn;
			this.textRu = textRu;
			this.textZh = textZh;
			this.textEnUp = textEnUp;
			this.textRuUp = textRuUp;
			this.textZhUp = textZhUp;
		}
		
		/**
		 * Copies each field, so the copy can be edited without changing the source.
		 */
		public TranslationRecordData(TranslationRecordData copyFrom) {
			this.name = copyFrom.name;
			this.textEn = copyFrom.textEn;
			this.textRu = copyFrom.textRu;
			this.textZh = copyFrom.textZh;
			this.textEnUp = copyFrom.textEnUp;
			this.textRuUp = copyFrom.textRuUp;
			this.textZhUp = copyFrom.textZhUp;
		}
	}
	
	public static TranslationRecordData CreateEmptyTranslation()
	{
		return new TranslationRecordData("",
				"", "", "", 
				"", "", "");
	}
	
}
