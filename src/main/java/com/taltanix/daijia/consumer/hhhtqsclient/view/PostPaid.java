package com.taltanix.daijia.consumer.hhhtqsclient.view;

// 页面名称(清单中的label)显示在标题栏
public class PostPaid extends BaseActivity {
}
