/**
 * Holds the story dialogue for eight stages, each as an opening script and an ending script.
 * getStageScript hands out one of these tables by a running number. Rows take their speaker names
 * from characterNames, so that array's order decides who is shown speaking. Public counters and
 * flags sit alongside with their starting values; all of them start at zero except scrollStep (1),
 * soundOn (true) and rowShown (false).
 */
public class StageDialogue
{
	public int scoreOffset = 0;
	public int showRest = 0;
	public int typedLength = 0;
	public int rowTicks = 0;
	public int rowIndex = 0;
	public int lapCount = 0;
	public int hitCount = 0;
	public int scrollStep = 1;
	public int retryCount = 0;
	public int mistakeCount = 0;
    public boolean soundOn = true;
    public boolean rowShown = false;
    /**
     * This must stay declared above the script arrays, because their field initializers read it by
     * index as the object is built. Moving it below them would be an illegal forward reference.
     * Index 5, for example, is the sixth name.
     */
    private String[] characterNames = {"藤原拓海", "中 里 毅", "茂木夏树", 
    		"东京二人组", "秋 山 涉", "藤原文太", "高桥凉介", 
    		"武 内 树", "须藤京一"};
    
    
    /**
     * Each row is {speaker, picture number, line}, all held as strings. Each opening script starts
     * with a title row that has the stage heading as speaker and "100" as its picture number, not
     * a character index.
     */
    public String[][] stage1Dialogue = {
    		{"第 一 关", "100", "凌晨4：30，拓海家。拓海出发送豆腐，别迟到了。"}, 
    		{characterNames[5], "15", "早去早回，别把杯子里面的水撒出来了，这样豆腐就不会坏，知道了吗?"}, 
    		{characterNames[0], "4", "知道了，我去了。"}
	};
    /**
     * Only the stage 1 tables are public, so they can also be reached directly as well as through
     * getStageScript.
     */
    public String[][] stage1Ending =
    {
    		{characterNames[0], "4", "快点回家睡觉吧。"}
    };
    
    /**
     * Opening scripts can have several rows in any speaker order; here the same speaker has two
     * rows in a row, with different picture numbers.
     */
    private String[][] stage2Dialogue = {
		{"第 二 关", "100", "凌晨5：13，妙义山。前面的车真是慢，超过他吧。"}, 
		{characterNames[0], "4", "前面这车慢吞吞的，影响我早点回家睡觉…"}, 
		{characterNames[0], "1", "超过他吧。"},
		{characterNames[1], "6", "嗯？有人想超车？！哼，让你见识一下我的GTR的厉害。"} 
	};
    private String[][] stage2Ending = 
    	{{characterNames[1], "5", "竟然输给86了，他究竟是谁？难道是以前在这山路死去车手的幽灵？！"}};
    
    private String[][] stage3Dialogue = {
		{"第 三 关", "100", "晚上10：00，妙义山顶。正式比赛，不要轻敌。"}, 
		{characterNames[1], "6", "我不会输给同一个人两次的，你做好准备吧！"}, 
		{characterNames[0], "4", "……"} 
	};
    private String[][] stage3Ending = 
    	{{characterNames[1], "7", "我的GTR…都是我的错…，我对不起你！"}};
    
    private String[][] stage4Dialogue = {
		{"第 四 关", "100", "带着茂木去海边，不要开太快,速度不要超过100KPH。"}, 
		{characterNames[2], "9", "拓海，我们去海边玩吧，我会给你一个惊喜的哦～～"}, 
		{characterNames[2], "10", "想知道是什么吗？"}, 
		{characterNames[0], "3", "不知道……"},
		{characterNames[2], "10", "是茂木新买的泳装哦！！想看吗？"},
		{characterNames[0], "2", "……"} 
	};
    private String[][] stage4Ending = 
    	{
    		{characterNames[2], "8", "拓海，谢谢你，今天茂木玩的很开心。"}, 
    		{characterNames[0], "4", "嗯。"},
    		{characterNames[2], "8", "茂木下次还想坐着拓海的小车再去海边，行吗？"}, 
    		{characterNames[0], "2", "嗯！"},
    		{characterNames[2], "9", "拓海的车虽然小小的，可是茂木坐在里面一点也不晕车，拓海的驾驶技术真的很棒啊。"},
    		{characterNames[0], "2", "我只是按照平时的开法开罢了…"},
    		{characterNames[2], "9", "那，我回去了，你的车很可爱哦！拜拜～～"}
    	};
    
    private String[][] stage5Dialogue = {
		{"第 五 关", "100", "晚上11：00，碓冰山。86 对 86，意志力的考验。"}, 
		{characterNames[4], "13", "既然都是开86的，我想和你比一次，看看究竟谁的86更快。"}, 
		{characterNames[0], "1", "去你的地方，我不会再在秋明山比赛了。"} 
	};
    private String[][] stage5Ending = 
    	{
		{characterNames[4], "14", "我输了…你真的好快！"}, 
		{characterNames[0], "1", "你在中途为什么放慢速度等我？"},
		{characterNames[4], "14", "你误会了，我没有等你，而是我的前轮已经磨损得很厉害了，你放心，在同等的条件下比赛了，我输了，没有借口！"}, 
		{characterNames[0], "4", "……"}
    	};
    
    private String[][] stage6Dialogue = {
		{"第 六 关", "100", "晚上10：00，赤城山。FR 对 4WD，尽情的漂移吧！"}, 
		{characterNames[8], "18", "技术再好，可是开86这种过时的车就不可能赢我！"}, 
		{characterNames[0], "4", "我的86是一辆好车，我有信心！"},
		{characterNames[8], "18", "我会全力以赴的比赛的，这是我对你的尊重！"}, 
		{characterNames[0], "1", "……"} 
	};
    private String[][] stage6Ending = 
    	{
		{characterNames[8], "18", "那个弯你为什么那么自信你能过去？"}, 
		{characterNames[0], "4", "不知道，我只是觉得我的86一定能行，一定能过去！"},
		{characterNames[8], "18", "把86控制得和自己的肢体一样，你真的很不一般！"} 
		};
    
    private String[][] stage7Dialogue = {
		{"第 七 关", "100", "晚上9：00，秋明山。面对对手的无理挑衅，超越他们就是最好的回应。"}, 
		{characterNames[3], "11", "哈哈，这年头还有人开85，笑死人了。"},
		{characterNames[3], "12", "小子，别以为开着85就是车手了！"}, 
		{characterNames[3], "11", "哈哈，你们该不会以为这是86吧？虽然很像，但是差别可是天上和地下啊，85连涡轮都是装不了的，哈哈哈哈......"},
		{characterNames[0], "0", "阿树，让我来开！"},
		{characterNames[7], "17", "拓海，这可是85啊！"},
		{characterNames[0], "0", "我不管！"} 
	};
    private String[][] stage7Ending = 
    	{
    		{characterNames[7], "17", "这是我的85吗，竟然跑得这么快！"}
    	};
    
    private String[][] stage8Dialogue = {
		{"第 八 关", "100", "晚上10：00，秋明山顶。王者之战！"}, 
		{characterNames[6], "16", "终于到这一天了，藤原拓海！"},
		{characterNames[0], "4", "嗯！"}, 
		{characterNames[6], "16", "开始吧！"} 
	};
    private String[][] stage8Ending = 
    	{
    		{characterNames[0], "4", "其实，我不觉得我赢了……"},
    		{characterNames[6], "16", "哈哈，你真是个奇怪的人，藤原拓海。我输了，我可不想说第二次。"},
    		{characterNames[0], "4", "……"},
    		{characterNames[6], "16", "你真的好快！藤原拓海！去更广阔的世界看看吧。"},
    		{characterNames[0], "4", "更广阔的世界……"}
    	};
    
    /**
     * 返回对应编号的对话脚本，未知编号返回 null。
     * 每行为 String[]{角色名字、人物图片编号、对白}
     */
    public String[][] getStageScript(int curStage)
    {
    	// Stays null when no case matches, which is how unknown numbers reach the caller.
    	String[][] stageScript = null;
    	
    	// Stage n's opening is number 2n-1 and its ending is 2n, so odd numbers give openings. For
    	// example, 7 gives stage4Dialogue and 8 gives stage4Ending.
    	switch(curStage)
    	{
    	case 1:
    		stageScript = stage1Dialogue; break;
    	case 2:
    		stageScript = stage1Ending; break;
    	case 3:
    		stageScript = stage2Dialogue; break;
    	case 4:
    		stageScript = stage2Ending; break;
    	case 5:
    		stageScript = stage3Dialogue; break;
    	case 6:
    		stageScript = stage3Ending; break;
    	case 7:
    		stageScript = stage4Dialogue; break;
    	case 8:
    		stageScript = stage4Ending; break;
    	case 9:
    		stageScript = stage5Dialogue; break;
    	case 10:
    		stageScript = stage5Ending; break;
    	case 11:
    		stageScript = stage6Dialogue; break;
    	case 12:
    		stageScript = stage6Ending; break;
    	case 13:
    		stageScript = stage7Dialogue; break;
    	case 14:
    		stageScript = stage7Ending; break;
    	case 15:
    		stageScript = stage8Dialogue; break;
    	case 16:
    		stageScript = stage8Ending; break;
    	default: break;
    	}
    	
    	// The stored array itself is returned, not a copy, so a caller that writes into it changes
    	// the script for every later call.
    	return stageScript;
   }
}
