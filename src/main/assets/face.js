/* Drawing shared by headEdit.html, headEdit2.html and historyList.html: one person as plain solid shapes. */
var NS='http://www.w3.org/2000/svg';
var PAL=['#e57373','#64b5f6','#81c784','#ffb74d','#ba68c8','#4db6ac','#f06292','#90a4ae'];
var BGS=['#e3f2fd','#fce4ec','#e8f5e9','#fff8e1','#ede7f6','#e0f7fa'];
var KEYS=['hair','face','eyebrow','eye','mouth','nose','feature','glass','cloth','hat','hobby','express'];
function num(v){var n=parseInt(v,10);return isNaN(n)?0:n;}
function pos(n,m){return ((n%m)+m)%m;}
function col(c,d){
  if(typeof c==='number')return '#'+('00000'+(c&0xffffff).toString(16)).slice(-6);
  return (typeof c==='string'&&c)?c:d;
}
function obj(o){
  if(typeof o==='string'){try{o=JSON.parse(o);}catch(e){o=null;}}
  return (o&&typeof o==='object')?o:null;
}
function el(p,t,a,s){
  var e=document.createElementNS(NS,t),k;
  for(k in a)e.setAttribute(k,a[k]);
  if(s!=null)e.appendChild(document.createTextNode(String(s)));
  if(p)p.appendChild(e);
  return e;
}
function newPerson(sex){
  return {sex:sex,hair:101,hairColor:'#202020',face:201,faceColor:'#ffe0c8',eyebrow:401,eye:501,
    mouth:601,nose:701,feature:0,glass:0,cloth:1001,hat:0,hobby:0,express:0,bubble:0,text:''};
}
/* copy ids/colours of a face object f into person P; bk = bubble key */
function loadPerson(P,f,bk){
  var i,o;
  f=obj(f);
  if(!f)return P;
  o=obj(f.sexual);
  if(o&&o.id!=null)P.sex=num(o.id)?1:0;
  for(i=0;i<KEYS.length;i++){o=obj(f[KEYS[i]]);if(o&&o.id!=null)P[KEYS[i]]=num(o.id);}
  o=obj(f.hair);if(o)P.hairColor=col(o.color,P.hairColor);
  o=obj(f.face);if(o)P.faceColor=col(o.color,P.faceColor);
  o=bk&&obj(f[bk]);if(o&&o.id!=null){P.bubble=num(o.id);P.text='';}
  return P;
}
function bgOf(f,d){f=obj(f);var o=f&&obj(f.background);return (o&&o.id!=null)?num(o.id):d;}
/* draw person P into group g (local box 200x320); lab: show ids; free: ids of the free-text bubble */
function drawPerson(g,P,lab,free){
  while(g.firstChild)g.removeChild(g.firstChild);
  var b=el(g,'g',{transform:'translate(0,20)'}),v,y1,y2,i,k,ls,h,bb,t,w;
  function L(x,y,s,a){if(lab)el(b,'text',{x:x,y:y,'class':'id','text-anchor':a||'middle'},s);}
  v=pos(P.hair,3);
  if(!P.sex)el(b,'rect',{x:38,y:100,width:124,height:100+v*14,rx:24,fill:P.hairColor});
  el(b,'rect',{x:40,y:212,width:120,height:88,rx:18,fill:PAL[pos(P.cloth,8)]});
  L(100,270,P.cloth);
  el(b,'ellipse',{cx:100,cy:150,rx:46+pos(P.face,3)*4,ry:60,fill:P.faceColor});
  L(156,186,P.face,'start');
  y1=70-v*8;y2=88+v*4;
  el(b,'path',{d:'M44 140C44 '+y1+' 156 '+y1+' 156 140C140 '+y2+' 60 '+y2+' 44 140Z',fill:P.hairColor});
  L(40,122,P.hair,'end');
  k=pos(P.eyebrow,3);
  el(b,'rect',{x:66,y:118-k,width:18,height:3+k,fill:'#333'});
  el(b,'rect',{x:116,y:118-k,width:18,height:3+k,fill:'#333'});
  L(100,122,P.eyebrow);
  k=4+pos(P.eye,3);
  el(b,'circle',{cx:76,cy:132,r:k,fill:'#222'});
  el(b,'circle',{cx:124,cy:132,r:k,fill:'#222'});
  L(100,141,P.eye);
  k=pos(P.nose,3);t={fill:'rgba(120,60,40,.5)'};
  if(k===0){t.cx=100;t.cy=152;t.r=5;el(b,'circle',t);}
  else if(k===1){t.d='M100 142L94 158H106Z';el(b,'path',t);}
  else{t.x=98;t.y=142;t.width=4;t.height=16;el(b,'rect',t);}
  L(110,158,P.nose,'start');
  k=pos(P.mouth,3);t={fill:'#c0392b'};
  if(k===0){t.cx=100;t.cy=182;t.rx=12;t.ry=6;el(b,'ellipse',t);}
  else if(k===1){t.x=86;t.y=178;t.width=28;t.height=6;el(b,'rect',t);}
  else{t.d='M84 176Q100 196 116 176Z';el(b,'path',t);}
  L(100,202,P.mouth);
  if(P.feature){
    el(b,'circle',{cx:70,cy:166,r:8,fill:'#ff8a80',opacity:.7});
    el(b,'circle',{cx:130,cy:166,r:8,fill:'#ff8a80',opacity:.7});
    L(40,168,P.feature,'end');
  }
  if(P.glass){
    t={fill:'none',stroke:PAL[pos(P.glass,8)],'stroke-width':3};
    t.cx=76;t.cy=132;t.r=15;el(b,'circle',t);t.cx=124;el(b,'circle',t);
    el(b,'path',{d:'M91 127H109',stroke:t.stroke,'stroke-width':3});
    L(40,140,P.glass,'end');
  }
  if(P.hat){
    t=PAL[pos(P.hat+3,8)];
    el(b,'rect',{x:60,y:52,width:80,height:36,rx:8,fill:t});
    el(b,'rect',{x:40,y:84,width:120,height:10,rx:4,fill:t});
    L(100,74,P.hat);
  }
  if(P.hobby){
    el(b,'rect',{x:158,y:236,width:32,height:32,rx:6,fill:PAL[pos(P.hobby+5,8)]});
    L(174,290,P.hobby);
  }
  if(P.express){
    el(b,'circle',{cx:162,cy:98,r:11,fill:PAL[pos(P.express+2,8)]});
    L(162,101,P.express);
  }
  if(lab)el(g,'text',{x:4,y:316,'class':'id'},P.sex?'男':'女');
  if(!P.bubble)return;
  ls=(free||[]).indexOf(P.bubble)>=0?String(P.text).split('&el&'):[String(P.bubble)];
  h=Math.max(28,14+13*ls.length);
  bb=el(g,'g',{});
  el(bb,'path',{d:'M92 '+(h+2)+'L100 '+(h+16)+'L108 '+(h+2)+'Z',fill:'#fff',stroke:'#333','stroke-width':1.5});
  el(bb,'rect',{x:16,y:4,width:168,height:h,rx:10,fill:'#fff',stroke:'#333','stroke-width':1.5});
  t=el(bb,'text',{x:100,y:4+h/2-(ls.length-1)*6.5+4,'class':'bt','text-anchor':'middle'});
  for(i=0;i<ls.length;i++)el(t,'tspan',{x:100,dy:i?13:0},ls[i]);
  try{w=t.getBBox().width;if(w>160)t.setAttribute('style','font-size:'+(11*160/w).toFixed(1)+'px');}catch(e){}
}
