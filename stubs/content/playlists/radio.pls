[playlist]
NumberOfEntries=2
File1=http://stream.wannaone.test:8089/live
Title1=Wanna One Live Radio
Length1=-1
File2=http://media.wannaone.test:8089/music/never.wav
Title2=Never
Length2=1
Version=2
