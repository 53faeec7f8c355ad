package com.cyvivel;

/**
 * 自動生成ファイルです。
 */
public final class R {
	private R() {}

	public static final class attr {
		public static final int afeCharacterEncoding = 0x7f040027;
		public static final int afeErrorAlphaNum = 0x7f04002a;
		public static final int afeErrorAlphabet = 0x7f04002b;
		public static final int afeErrorDatePattern = 0x7f04002c;
		public static final int afeErrorDigits = 0x7f04002d;
		public static final int afeErrorEmail = 0x7f04002e;
		public static final int afeErrorFloatType = 0x7f04002f;
		public static final int afeErrorHiragana = 0x7f040030;
		public static final int afeErrorIntRange = 0x7f040031;
		public static final int afeErrorIntType = 0x7f040032;
		public static final int afeErrorKatakana = 0x7f040033;
		public static final int afeErrorLength = 0x7f040034;
		public static final int afeErrorMaxLength = 0x7f040035;
		public static final int afeErrorMaxNumOfDigits = 0x7f040036;
		public static final int afeErrorMaxValue = 0x7f040037;
		public static final int afeErrorMinValue = 0x7f040038;
		public static final int afeErrorMultibyte = 0x7f040039;
		public static final int afeErrorNumOfDigits = 0x7f04003a;
		public static final int afeErrorPastDate = 0x7f04003b;
		public static final int afeErrorRegex = 0x7f04003c;
		public static final int afeErrorRequired = 0x7f04003d;
		public static final int afeErrorRequiredMultipleSelection = 0x7f04003e;
		public static final int afeErrorRequiredSelection = 0x7f04003f;
		public static final int afeErrorSinglebyte = 0x7f040040;
		public static final int afeStopPolicy = 0x7f040042;
		public static final int afeValidationErrorIconEnabled = 0x7f040043;
		public static final int afeValidationIconError = 0x7f040044;
		public static final int afeValidationIconOk = 0x7f040045;
		
		public static final int afeValidatorDefinitions = 0x7f040046;
		public static final int afeStandardValidators = 0x7f040041;
		public static final int afeCustomEmailPattern = 0x7f040028;
		public static final int afeCustomValidators = 0x7f040029;
		
		public static final int afeValidatorMessages = 0x7f040047;

		private attr() {}
	}
	
	public static final class array {
		public static final int afe__validators = 0x7f030000;

		private array() {}
	}
	
    public static final class id {
        public static final int continueAll = 0x7f0900ef;
        public static final int stopAllIfAny = 0x7f090387;
        public static final int stopAndResumeNext = 0x7f090388;

        private id() {}
    }
	
	public static final class drawable {
		// ERROR表示用アイコン
		public static final int ic_textfield_error = 2131230949;
		public static final int ic_textfield_error2 = 2131230950;

		// OK表示用アイコン
		public static final int ic_textfield_ok = 2131230951;
		public static final int ic_textfield_ok2 = 2131230952;

		private drawable() {}
	}	

	public static final class style {
		// デフォルトValidationルール
		public static final int AfeDefaultValidators = 0x7f120000;

		private style() {}
	}
	
	public static final class styleable {

		public static final int[] ValidatorDefinitions={
			0x7f040027, // afeCharacterEncoding
			0x7f040028, // afeCustomEmailPattern
			0x7f040029, // afeCustomValidators
			0x7f040041, // afeStandardValidators
			0x7f040042, // afeStopPolicy
			0x7f040043, // afeValidationErrorIconEnabled
			0x7f040044, // afeValidationIconError
			0x7f040045, // afeValidationIconOk
		};
		public static final int ValidatorDefinitions_afeCharacterEncoding=0;
		public static final int ValidatorDefinitions_afeCustomEmailPattern=1;
		public static final int ValidatorDefinitions_afeCustomValidators=2;
		public static final int ValidatorDefinitions_afeStandardValidators=3;
		public static final int ValidatorDefinitions_afeStopPolicy=4;
		public static final int ValidatorDefinitions_afeValidationErrorIconEnabled=5;
		public static final int ValidatorDefinitions_afeValidationIconError=6;
		public static final int ValidatorDefinitions_afeValidationIconOk=7;
		
		public static final int[] ValidatorMessages={
			0x7f04002a, // afeErrorAlphaNum
			0x7f04002b, // afeErrorAlphabet
			0x7f04002c, // afeErrorDatePattern
			0x7f04002d, // afeErrorDigits
			0x7f04002e, // afeErrorEmail
			0x7f04002f, // afeErrorFloatType
			0x7f040030, // afeErrorHiragana
			0x7f040031, // afeErrorIntRange
			0x7f040032, // afeErrorIntType
			0x7f040033, // afeErrorKatakana
			0x7f040034, // afeErrorLength
			0x7f040035, // afeErrorMaxLength
			0x7f040036, // afeErrorMaxNumOfDigits
			0x7f040037, // afeErrorMaxValue
			0x7f040038, // afeErrorMinValue
			0x7f040039, // afeErrorMultibyte
			0x7f04003a, // afeErrorNumOfDigits
			0x7f04003b, // afeErrorPastDate
			0x7f04003c, // afeErrorRegex
			0x7f04003d, // afeErrorRequired
			0x7f04003e, // afeErrorRequiredMultipleSelection
			0x7f04003f, // afeErrorRequiredSelection
			0x7f040040, // afeErrorSinglebyte
		};
		public static final int ValidatorMessages_afeErrorAlphaNum=0;
		public static final int ValidatorMessages_afeErrorAlphabet=1;
		public static final int ValidatorMessages_afeErrorDatePattern=2;
		public static final int ValidatorMessages_afeErrorDigits=3;
		public static final int ValidatorMessages_afeErrorEmail=4;
		public static final int ValidatorMessages_afeErrorFloatType=5;
		public static final int ValidatorMessages_afeErrorHiragana=6;
		public static final int ValidatorMessages_afeErrorIntRange=7;
		public static final int ValidatorMessages_afeErrorIntType=8;
		public static final int ValidatorMessages_afeErrorKatakana=9;
		public static final int ValidatorMessages_afeErrorLength=10;
		public static final int ValidatorMessages_afeErrorMaxLength=11;
		public static final int ValidatorMessages_afeErrorMaxNumOfDigits=12;
		public static final int ValidatorMessages_afeErrorMaxValue=13;
		public static final int ValidatorMessages_afeErrorMinValue=14;
		public static final int ValidatorMessages_afeErrorMultibyte=15;
		public static final int ValidatorMessages_afeErrorNumOfDigits=16;
		public static final int ValidatorMessages_afeErrorPastDate=17;
		public static final int ValidatorMessages_afeErrorRegex=18;
		public static final int ValidatorMessages_afeErrorRequired=19;
		public static final int ValidatorMessages_afeErrorRequiredMultipleSelection=20;
		public static final int ValidatorMessages_afeErrorRequiredSelection=21;
		public static final int ValidatorMessages_afeErrorSinglebyte=22;

		private styleable() {}
	}
	
	public static final class string {
    	public static final int afe__validator_required = 0x7f11005a;
    	public static final int afe__validator_digits = 0x7f11004a;
    	public static final int afe__validator_email = 0x7f11004b;
    	public static final int afe__validator_alphabet = 0x7f110047;
    	public static final int afe__validator_int_type = 0x7f11004f;
    	public static final int afe__validator_float_type = 0x7f11004c;
    	public static final int afe__validator_hiragana = 0x7f11004d;
    	public static final int afe__validator_katakana = 0x7f110050;
    	public static final int afe__validator_multibyte = 0x7f110056;
    	public static final int afe__validator_singlebyte = 0x7f11005b;
    	public static final int afe__validator_alphanum = 0x7f110048;

    	public static final int afe__validator_length = 0x7f110051;
    	public static final int afe__validator_max_length = 0x7f110052;
    	public static final int afe__validator_num_of_digits = 0x7f110057;
    	public static final int afe__validator_max_num_of_digits = 0x7f110053;
    	public static final int afe__validator_int_range = 0x7f11004e;
    	public static final int afe__validator_min_value = 0x7f110055;
    	public static final int afe__validator_max_value = 0x7f110054;
    	public static final int afe__validator_regex = 0x7f110059;

    	public static final int afe__validator_date_pattern = 0x7f110049;
    	public static final int afe__validator_past_date = 0x7f110058;
    	
    	
    	public static final int afe__msg_validation_required = 0x7f110043;
    	public static final int afe__msg_validation_digits = 0x7f110033;
    	
    	public static final int afe__msg_validation_email = 0x7f110034;
    	public static final int afe__msg_validation_date = 0x7f110032;
    	public static final int afe__msg_validation_int_type = 0x7f110038;
    	public static final int afe__msg_validation_singlebyte = 0x7f110046;
    	
    	public static final int afe__msg_validation_int_range = 0x7f110037;


    	public static final int afe__msg_validation_alphanum = 0x7f110031;
    	public static final int afe__msg_validation_multibyte = 0x7f11003f;



    	public static final int afe__msg_validation_length = 0x7f11003a;
    	public static final int afe__msg_validation_max_length = 0x7f11003b;
    	public static final int afe__msg_validation_num_of_digits = 0x7f110040;
    	public static final int afe__msg_validation_max_num_of_digits = 0x7f11003c;


    	public static final int afe__msg_validation_katakana = 0x7f110039;
    	public static final int afe__msg_validation_hiragana = 0x7f110036;
    	public static final int afe__msg_validation_alphabet = 0x7f110030;


    	public static final int afe__msg_validation_min_value = 0x7f11003e;
    	public static final int afe__msg_validation_max_value = 0x7f11003d;
    	public static final int afe__msg_validation_float_type = 0x7f110035;

    	public static final int afe__msg_validation_regex = 0x7f110042;
    	public static final int afe__msg_validation_required_multiple_selection = 0x7f110044;
    	public static final int afe__msg_validation_required_selection = 0x7f110045;

    	public static final int afe__msg_validation_past_date = 0x7f110041;

    	private string() {}
	}

	
}
